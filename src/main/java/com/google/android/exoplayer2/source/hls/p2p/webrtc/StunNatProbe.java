/*
 * Classifies how a NAT in front of a UDP socket maps and filters traffic by sending STUN Binding
 * requests and comparing the reflexive addresses in the replies. Run and RunResolved each set a
 * 30-second deadline, open a socket through the caller's factory and drive exchange. Exchange
 * resends one request with growing waits and hands each datagram to parse, which decodes address
 * attributes through address. Mapping is judged on one socket, either through the server's
 * alternate address and port or across several server addresses; detectFiltering judges filtering
 * on a second, freshly opened socket using change requests. Cancel may be called from another
 * thread: it sets a volatile flag checked before every send and closes the most recently opened
 * socket. IO and runtime failures are caught and stored as the Result's reason.
 */
package com.google.android.exoplayer2.source.hls.p2p.webrtc;

import androidx.annotation.Nullable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** RFC 5389/5780 client for classifying NAT mapping and filtering behavior. */
public final class StunNatProbe {

  /** Factory opening a UDP datagram socket owned by this probe. */
  public interface SocketFactory {
    /**
     * Called once at the start of Run or RunResolved and again by detectFiltering for its own
     * socket; the probe closes each returned socket when its step ends.
     */
    DatagramSocket Open() throws IOException;
  }

  /** NAT mapping/filtering behavior classes. */
  public enum Behavior {
    /**
     * No classification was reached; the matching status string says why.
     */
    UNKNOWN,
    /**
     * For mapping, the same external tuple toward every destination; for filtering, a reply from
     * the server's other IP and port got through.
     */
    ENDPOINT_INDEPENDENT,
    ADDRESS_DEPENDENT,
    ADDRESS_AND_PORT_DEPENDENT,
    /**
     * Only produced by comparing mapped tuples across different server IPs, where the probe cannot
     * tell whether the mapping depends on the IP or on the port.
     */
    DESTINATION_DEPENDENT
  }

  /** Mapping/filtering result plus diagnostics. */
  public static final class Result {
    /** Null until a binding reply has been received. */
    public Boolean translated;
    public Behavior mapping = Behavior.UNKNOWN, filtering = Behavior.UNKNOWN;
    /**
     * Takes UNKNOWN, OBSERVED, INFERRED, INCONCLUSIVE, TIMEOUT or UNSUPPORTED; OBSERVED is used
     * where a reply showed the class directly, INFERRED where it also rests on a timeout or on a
     * comparison between servers.
     */
    public String mappingStatus = "UNKNOWN";
    public String filteringStatus = "UNKNOWN";
    /**
     * Text of the first decoded XOR-MAPPED-ADDRESS, empty until a binding succeeds.
     */
    public String mappedAddress = "";
    /**
     * This field and the next are set only by detectComparisonMapping.
     */
    public String comparisonServer = "";
    public String comparisonMappedAddress = "";
    /**
     * The last step to write wins; a caught exception replaces any reason set earlier.
     */
    public String reason = "";
    /**
     * Filled only by RunResolved, one entry per distinct target in input order.
     */
    public final List<AddressResult> addressResults = new ArrayList<>();
  }

  /**
   * Per-endpoint result.
   */
  public static final class AddressResult {
    public String server;
    /**
     * Mapped tuples from the initial binding and from the repeated control binding; equal values
     * make the entry STABLE.
     */
    public String mappedAddress = "";
    public String controlMappedAddress = "";
    /** STABLE means the mapping was stable; it is not itself a NAT behavior. */
    public String status = "NOT_TESTED";
    /**
     * Set together with TIMEOUT, ERROR or SKIPPED and prefixed with the stage, for example
     * initial_timeout.
     */
    public String reason = "";
  }

  /**
   * Receives one line per probe step, tagged with the transaction id in hex where one applies.
   */
  public interface TraceLogger {
    void Log(String message);
  }

  /**
   * STUN magic cookie; each reply must carry it, and its top 16 bits and its full value are the
   * XOR keys for mapped ports and addresses.
   */
  private static final int COOKIE = 0x2112a442;

  /** Mapped, alternate, and response-origin addresses decoded from one STUN Binding response. */
  public static final class Reply {
    /**
     * mapped comes from XOR-MAPPED-ADDRESS, other from OTHER-ADDRESS (the server's alternate IP
     * and port) and origin from RESPONSE-ORIGIN; each is null when its attribute is absent, though
     * exchange only returns replies with mapped set.
     */
    @Nullable InetSocketAddress mapped, other, origin;
    /**
     * ERROR-CODE as class times 100 plus number, 0 when the reply carried none.
     */
    int error;
  }

  /**
   * Source of the 12-byte transaction ids, one fresh id per exchange.
   */
  private final SecureRandom random_ = new SecureRandom();
  /**
   * Volatile so that a Cancel from another thread is seen by exchange's loops; nothing resets it,
   * so a cancelled probe stays cancelled for later runs.
   */
  private volatile boolean cancelled_;
  /**
   * Most recently opened socket, published for Cancel to close; cleared when Run or RunResolved
   * ends.
   */
  private volatile @Nullable DatagramSocket socket_;
  private @Nullable TraceLogger traceLogger_;
  /**
   * Absolute System.nanoTime limit shared by every exchange of the current run; each Run or
   * RunResolved call moves it 30 seconds ahead.
   */
  private long deadlineNs_;

  /**
   * Entry point to parse without tracing; returns null for anything but a well-formed Binding
   * success or error response that carries txId.
   */
  @Nullable
  public static Reply Parse(byte[] packet, int length, byte[] txId) {
    return parse(packet, length, txId, /* traceLogger= */ null);
  }

  /** Runs classification starting with {@code primary} and the given socket factory. */
  public Result Run(InetSocketAddress primary, SocketFactory socketFactory) {
    // With no comparison server, a primary server lacking a usable OTHER-ADDRESS yields
    // UNSUPPORTED for both mapping and filtering.
    return Run(primary, /* comparison= */ null, socketFactory);
  }

  /**
   * Checks the 20-byte header, then walks the attributes; any malformed part rejects the whole
   * packet, and the reason goes to traceLogger instead of being thrown.
   */
  private static @Nullable Reply parse(
      byte[] packet, int length, byte[] txId, @Nullable TraceLogger traceLogger) {
    // The length must cover the header and stay within the array before any read.
    if (length < 20 || length > packet.length) {
      return reject(traceLogger, "invalid_packet_length");
    }
    ByteBuffer data = ByteBuffer.wrap(packet, 0, length);
    int type = data.getShort() & 0xffff;
    int bodyLength = data.getShort() & 0xffff;
    // Only Binding success (0x0101) and Binding error (0x0111) responses pass.
    if (type != 0x0101 && type != 0x0111) {
      return reject(traceLogger, "unexpected_message_type:" + type);
    }
    // The header's body length must be a multiple of 4 and match the datagram exactly; for
    // example, a 32-byte datagram needs a body length of 12.
    if (bodyLength % 4 != 0 || bodyLength + 20 != length) {
      return reject(traceLogger, "invalid_body_length:" + bodyLength);
    }
    if (data.getInt() != COOKIE) {
      return reject(traceLogger, "invalid_magic_cookie");
    }
    byte[] responseTxId = new byte[12];
    data.get(responseTxId);
    // A txId that is not 12 bytes never matches here, which address relies on when it builds its
    // XOR key.
    if (!Arrays.equals(txId, responseTxId)) {
      return reject(traceLogger, "transaction_mismatch receivedTx:" + hex(responseTxId, 12));
    }
    Reply reply = new Reply();
    // Each attribute is a 4-byte type and length header followed by a value padded to a 4-byte
    // boundary.
    while (data.remaining() >= 4) {
      int attributeType = data.getShort() & 0xffff;
      int attributeLength = data.getShort() & 0xffff;
      // Rounds up to a multiple of 4: a length of 5 gives 8, while 8 stays 8.
      int paddedLength = (attributeLength + 3) & ~3;
      if (paddedLength > data.remaining()) {
        return reject(traceLogger, "truncated_attribute:" + attributeType);
      }
      int valuePosition = data.position();
      // XOR-MAPPED-ADDRESS (0x0020) is XOR-encoded; OTHER-ADDRESS (0x802c) and RESPONSE-ORIGIN
      // (0x802b) are sent in the clear.
      boolean addressAttribute =
          attributeType == 0x0020 || attributeType == 0x802c || attributeType == 0x802b;
      if (addressAttribute) {
        InetSocketAddress address =
            address(packet, valuePosition, attributeLength, attributeType == 0x0020, txId);
        // A bad address attribute fails the packet instead of being skipped; a repeated attribute
        // overwrites the earlier value.
        if (address == null) {
          return reject(traceLogger, "invalid_address_attribute:" + attributeType);
        }
        if (attributeType == 0x0020) {
          reply.mapped = address;
        }
        if (attributeType == 0x802c) {
          reply.other = address;
        }
        if (attributeType == 0x802b) {
          reply.origin = address;
        }
      } else if (attributeType == 0x0009 && attributeLength >= 4) {
        // ERROR-CODE keeps the class in the low 3 bits of its third byte and the number in the
        // fourth, so class 4 with number 20 gives 420; attributes of any other type are stepped
        // over.
        reply.error = (packet[valuePosition + 2] & 7) * 100 + (packet[valuePosition + 3] & 0xff);
      }
      ((Buffer) data).position(valuePosition + paddedLength);
    }
    // Fewer leftover bytes than an attribute header, or an error response without a nonzero
    // ERROR-CODE, rejects the packet.
    if (data.hasRemaining() || (type == 0x0111 && reply.error == 0)) {
      return reject(traceLogger, "invalid_attributes_or_error_code");
    }
    return reply;
  }

  /**
   * Reads the family byte, the port and the raw address from an address attribute value, undoing
   * the XOR when xor is set; returns null on a bad length, an unknown family or a zero port.
   */
  private static @Nullable InetSocketAddress address(
      byte[] payload, int index, int length, boolean xor, byte[] txId) {
    if (length < 4) {
      return null;
    }
    int family = payload[index + 1] & 0xff;
    // Family 1 is IPv4 with 4 address bytes and family 2 is IPv6 with 16; the value must be
    // exactly those bytes plus 4.
    int expected = family == 1 ? 4 : family == 2 ? 16 : 0;
    if (expected == 0 || length != expected + 4) {
      return null;
    }
    int port = ((payload[index + 2] & 0xff) << 8) | (payload[index + 3] & 0xff);
    if (xor) {
      // The port is XORed with the top half of the cookie: a wire port of 0x2C84 decodes to
      // 0x0D96, which is 3478.
      port ^= 0x2112;
    }
    if (port == 0) {
      return null;
    }
    byte[] address = Arrays.copyOfRange(payload, index + 4, index + 4 + expected);
    // The key is the cookie followed by the transaction id, so an IPv4 address uses only the
    // cookie's 4 bytes while IPv6 uses all 16.
    byte[] xorCookieTxId = ByteBuffer.allocate(16).putInt(COOKIE).put(txId).array();
    if (xor) {
      for (int i = 0; i < expected; i++) {
        address[i] ^= xorCookieTxId[i];
      }
    }
    // An address of illegal length raises UnknownHostException, which is turned into null like
    // other bad input.
    try {
      return new InetSocketAddress(InetAddress.getByAddress(address), port);
    } catch (IOException unused) {
      return null;
    }
  }

  /**
   * Fallback mapping test for a primary server without OTHER-ADDRESS: binds to a second server on
   * the same socket, repeats both bindings as controls and compares the mapped tuples, leaving
   * filtering as the caller set it.
   */
  private void detectComparisonMapping(
      DatagramSocket socket,
      InetSocketAddress primary,
      InetSocketAddress comparison,
      Reply primaryReply,
      Result result)
      throws IOException {
    trace("step:comparisonBegin local:" + socket.getLocalSocketAddress());
    result.comparisonServer = comparison.toString();
    // Two ports on one IP could not separate endpoint-independent from address-dependent mapping,
    // so the comparison needs another IP.
    if (primary.getAddress().equals(comparison.getAddress())) {
      result.reason = "comparison_requires_different_server_ip";
      return;
    }

    // Two different server addresses can classify mapping only; filtering needs an alternate pair.
    result.mappingStatus = "INCONCLUSIVE";
    // These defaults hold for every early return below except the comparison binding timeout.
    result.reason = "comparison_incomplete";
    Reply comparisonReply = exchange(socket, comparison, comparison, 0);
    if (comparisonReply == null) {
      result.mappingStatus = "TIMEOUT";
      result.reason = "comparison_binding_timeout";
      return;
    }
    result.comparisonMappedAddress = comparisonReply.mapped.toString();

    // Repeating both bindings checks that neither mapping changed between the first two requests;
    // a change would make the comparison meaningless.
    Reply primaryControl = exchange(socket, primary, primary, 0);
    Reply comparisonControl = exchange(socket, comparison, comparison, 0);
    if (primaryControl == null || comparisonControl == null) {
      result.reason = "comparison_control_timeout";
      return;
    }
    if (!primaryReply.mapped.equals(primaryControl.mapped)
        || !comparisonReply.mapped.equals(comparisonControl.mapped)) {
      result.reason = "comparison_mapping_unstable";
      return;
    }

    // The same tuple toward both servers means endpoint-independent; different tuples only show a
    // dependence on the destination.
    result.mapping =
        primaryReply.mapped.equals(comparisonReply.mapped)
            ? Behavior.ENDPOINT_INDEPENDENT
            : Behavior.DESTINATION_DEPENDENT;
    result.mappingStatus = "INFERRED";
    result.reason = "two_server_mapping_comparison_filtering_unsupported";
  }


  /**
   * Runs the filtering tests on a freshly opened socket, whose mapping has sent nothing to the
   * alternate addresses, so a reply from them tests the filter rather than a pinhole opened
   * earlier. Every branch stops at its first outcome, leaving TIMEOUT, UNSUPPORTED or INCONCLUSIVE
   * where evidence is missing.
   */
  private void detectFiltering(
      InetSocketAddress primary, SocketFactory socketFactory, Result result) throws IOException {
    trace("step:filteringBegin primary:" + primary);
    try (DatagramSocket socket = open(socketFactory)) {
      // This binding opens the pinhole toward the primary and supplies both the OTHER-ADDRESS and
      // the reference mapped tuple.
      Reply bindReply = exchange(socket, primary, primary, 0);
      if (bindReply == null || !hasAlternate(bindReply, primary)) {
        result.filteringStatus = bindReply == null ? "TIMEOUT" : "UNSUPPORTED";
        return;
      }
      // RFC 5780 §4.3, Test II: change both IP and port. A reply means the weakest filter, so
      // return immediately.
      Reply changeBoth = exchange(socket, primary, bindReply.other, 0x06);
      // Flag 0x06 sets both the change-IP and change-port bits, so the reply must come from the
      // OTHER-ADDRESS tuple; exchange throws if the primary answers instead.
      if (changeBoth != null) {
        if (!changeBoth.mapped.equals(bindReply.mapped)) {
          // A different mapped tuple in the reflecting server's response is invalid evidence, not
          // endpoint-independent filtering.
          result.filteringStatus = "INCONCLUSIVE";
          return;
        }
        result.filtering = Behavior.ENDPOINT_INDEPENDENT;
        result.filteringStatus = "OBSERVED";
        return;
      }
      // RFC Test II's change-IP timeout is ambiguous. Verify the pinhole before sending Test III.
      Reply recheck = exchange(socket, primary, primary, 0);
      // A lost or changed recheck means the timeout may come from loss or a new mapping rather
      // than from the filter.
      if (recheck == null || !recheck.mapped.equals(bindReply.mapped)) {
        result.filteringStatus = "INCONCLUSIVE";
        return;
      }
      // Same primary IP, alternate port. A reply separates address-dependent from address-and-port.
      InetSocketAddress alternatePort =
          new InetSocketAddress(primary.getAddress(), bindReply.other.getPort());
      // Flag 0x02 asks for a port change only, so the reply is expected from the primary IP on the
      // alternate port.
      Reply changePort = exchange(socket, primary, alternatePort, 0x02);
      if (changePort != null) {
        if (!changePort.mapped.equals(bindReply.mapped)) {
          result.filteringStatus = "INCONCLUSIVE";
          return;
        }
        result.filtering = Behavior.ADDRESS_DEPENDENT;
        result.filteringStatus = "INFERRED";
        return;
      }
      // Prove the pinhole is still valid before classifying address-and-port, otherwise UDP loss
      // between Test II and III could masquerade as stricter filtering.
      Reply finalRecheck = exchange(socket, primary, primary, 0);
      if (finalRecheck == null || !finalRecheck.mapped.equals(bindReply.mapped)) {
        result.filteringStatus = "INCONCLUSIVE";
        return;
      }
      // Both change requests timed out while the pinhole to the primary stayed valid before and
      // after them.
      result.filtering = Behavior.ADDRESS_AND_PORT_DEPENDENT;
      result.filteringStatus = "INFERRED";
      result.reason = "change_ip_port_and_port_only_timeout";
    }
  }

  /**
   * Sends one Binding request with a fresh id in up to three attempts and returns the first valid
   * reply from expectedSource that carries a mapped address, or null once every wait ends without
   * one. flags is the CHANGE-REQUEST value, 0 for none. Throws IOException on cancellation, on the
   * deadline, on a STUN error, on an ignored change request or on a RESPONSE-ORIGIN mismatch.
   */
  private @Nullable Reply exchange(
      DatagramSocket socket, InetSocketAddress server, InetSocketAddress expectedSource, int flags)
      throws IOException {
    byte[] txId = new byte[12];
    random_.nextBytes(txId);
    // Every attempt resends this same request and id, so a late reply to an earlier attempt is
    // still accepted.
    byte[] request = Request(txId, flags);
    // One receive buffer is reused for every datagram; parse reads it only up to the received
    // length.
    byte[] packet = new byte[2048];
    String txIdHex = hex(txId, 12);
    long exchangeStartedAtNs = System.nanoTime();
    trace(
        "tx:"
            + txIdHex
            + " step:exchangeBegin local:"
            + socket.getLocalSocketAddress()
            + " target:"
            + server
            + " expectedSource:"
            + expectedSource
            + " change:"
            + flags);
    int totalReceived = 0;
    int attempt = 0;
    // Three attempts with doubling waits; the probe deadline bounds the total latency.
    for (int timeoutMs : new int[] {500, 1000, 2000}) {
      attempt++;
      // Checked before each send, so cancellation or an expired deadline surfaces as an exception
      // rather than as a null timeout.
      if (cancelled_ || System.nanoTime() >= deadlineNs_) {
        throw new IOException("cancelled_or_deadline");
      }
      trace(
          "tx:"
              + txIdHex
              + " step:sendBegin attempt:"
              + attempt
              + " target:"
              + server
              + " bytes:"
              + request.length
              + " wait:"
              + seconds(timeoutMs * 1_000_000L));
      socket.send(new DatagramPacket(request, request.length, server));
      trace("tx:" + txIdHex + " step:sendDone attempt:" + attempt);
      // The wait ends at whichever limit comes first; with 300 ms left on the probe deadline, the
      // 2000 ms attempt waits only 300 ms.
      long responseDeadlineNs =
          Math.min(deadlineNs_, System.nanoTime() + timeoutMs * 1_000_000L);
      while (!cancelled_ && System.nanoTime() < responseDeadlineNs) {
        long remainingNs = responseDeadlineNs - System.nanoTime();
        // At least 1 ms, because a socket timeout of 0 would block without limit; the value stays
        // under 2000 ms, so the int cast cannot overflow.
        socket.setSoTimeout((int) Math.max(1L, remainingNs / 1_000_000L));
        DatagramPacket response = new DatagramPacket(packet, packet.length);
        try {
          // Closing the socket from Cancel makes this receive throw, which leaves exchange with an
          // IOException.
          socket.receive(response);
        } catch (SocketTimeoutException ignored) {
          trace(
              "tx:"
                  + txIdHex
                  + " step:receiveTimeout attempt:"
                  + attempt
                  + " receivedTotal:"
                  + totalReceived
                  + " elapsed:"
                  + seconds(System.nanoTime() - exchangeStartedAtNs));
          // A timeout ends only this attempt; the next pass of the outer loop resends.
          break;
        }
        // Counts every datagram, including discarded ones, for the trace.
        totalReceived++;
        InetSocketAddress source =
            new InetSocketAddress(response.getAddress(), response.getPort());
        trace(
            "tx:"
                + txIdHex
                + " step:received attempt:"
                + attempt
                + " source:"
                + source
                + " bytes:"
                + response.getLength()
                + " headerHex:"
                + hex(packet, Math.min(response.getLength(), 20))
                + " elapsed:"
                + seconds(System.nanoTime() - exchangeStartedAtNs));
        Reply reply =
            parse(packet, response.getLength(), txId, message -> trace(
                "tx:" + txIdHex + " step:discard reason:" + message));
        // Malformed or mismatched packets are skipped, and waiting continues within the same
        // attempt.
        if (reply == null) {
          continue;
        }
        // Only replies from the expected source or the target server are considered.
        if (!source.equals(expectedSource) && !source.equals(server)) {
          trace(
              "tx:"
                  + txIdHex
                  + " step:discard reason:unexpected_source expected:"
                  + expectedSource);
          continue;
        }
        trace(
            "tx:"
                + txIdHex
                + " step:parsed mapped:"
                + reply.mapped
                + " other:"
                + reply.other
                + " origin:"
                + reply.origin
                + " error:"
                + reply.error);
        // A STUN error reply ends the exchange at once, so callers record it as an error rather
        // than a timeout.
        if (reply.error != 0) {
          throw new IOException("stun_error_" + reply.error);
        }
        // A reply from the target instead of the expected source means the change request was
        // ignored; reject it rather than mixing server identities in filtering tests.
        if (!source.equals(expectedSource)) {
          // Only reachable when expectedSource differs from server, that is, in change-request
          // tests.
          throw new IOException("change_request_ignored");
        }
        // RESPONSE-ORIGIN is optional, but when present it must name the address the datagram
        // arrived from.
        if (reply.origin != null
            && !reply.origin.equals(source)) {
          throw new IOException("response_origin_mismatch");
        }
        // Error-free replies without XOR-MAPPED-ADDRESS are ignored, so every returned reply has
        // mapped set, and callers dereference it without a null check.
        if (reply.mapped == null) {
          trace(
              "tx:"
                  + txIdHex
                  + " step:discard reason:xor_mapped_address_missing");
          continue;
        }
        trace(
            "tx:"
                + txIdHex
                + " step:exchangeSuccess elapsed:"
                + seconds(System.nanoTime() - exchangeStartedAtNs));
        return reply;
      }
    }
    trace(
        "tx:"
            + txIdHex
            + " step:exchangeTimeout receivedTotal:"
            + totalReceived
            + " elapsed:"
            + seconds(System.nanoTime() - exchangeStartedAtNs));
    // Null means all three attempts timed out, after at most about 3.5 seconds of waiting.
    return null;
  }

  /**
   * Wraps exchange for RunResolved: returns the reply, or null after storing SKIPPED, TIMEOUT or
   * ERROR with a stage-prefixed reason in addressResult, so one failing address does not stop the
   * others.
   */
  private @Nullable Reply exchangeAddress(
      DatagramSocket socket, InetSocketAddress target, AddressResult addressResult, String stage) {
    // Also checked here so that, after a cancellation or the deadline, the remaining addresses are
    // marked SKIPPED rather than ERROR.
    if (cancelled_ || System.nanoTime() >= deadlineNs_) {
      addressResult.status = "SKIPPED";
      addressResult.reason = cancelled_ ? "cancelled" : "probe_deadline";
      trace(
          "step:addressSkipped target:"
              + target
              + " phase:"
              + stage
              + " reason:"
              + addressResult.reason);
      return null;
    }
    trace("step:addressCheck target:" + target + " phase:" + stage);
    try {
      Reply reply = exchange(socket, target, target, 0);
      if (reply != null) {
        return reply;
      }
      addressResult.status = "TIMEOUT";
      addressResult.reason = stage + "_timeout";
    } catch (IOException | RuntimeException e) {
      // Exceptions, including cancellation raised inside exchange, are stored here instead of
      // being thrown.
      addressResult.status = "ERROR";
      addressResult.reason = stage + ":" + e.toString();
    }
    trace(
        "step:addressFailed target:"
            + target
            + " status:"
            + addressResult.status
            + " reason:"
            + addressResult.reason);
    return null;
  }

  /**
   * For example, an OTHER-ADDRESS on a second IP that reuses the primary's port fails this check.
   */
  private static boolean hasAlternate(Reply reply, InetSocketAddress primary) {
    // Require both a different IP and a different port in the same address family.
    return reply.other != null
        && !reply.other.getAddress().equals(primary.getAddress())
        && reply.other.getPort() != primary.getPort()
        && reply.other.getAddress().getAddress().length
            == primary.getAddress().getAddress().length;
  }

  /**
   * Lowercase hex of the first length bytes; length must not exceed data.length.
   */
  private static String hex(byte[] data, int length) {
    StringBuilder result = new StringBuilder(length * 2);
    for (int i = 0; i < length; i++) {
      result.append(Character.forDigit((data[i] & 0xff) >>> 4, 16));
      result.append(Character.forDigit(data[i] & 0x0f, 16));
    }
    return result.toString();
  }

  /**
   * Publishes the socket in socket_ so Cancel can close it; the second check closes a socket when
   * Cancel ran before publication and could not see it.
   */
  private DatagramSocket open(SocketFactory factory) throws IOException {
    if (cancelled_) {
      throw new IOException("cancelled");
    }
    DatagramSocket socket = factory.Open();
    trace("step:socketOpened local:" + socket.getLocalSocketAddress());
    socket_ = socket;
    if (cancelled_) {
      socket.close();
      throw new IOException("cancelled");
    }
    return socket;
  }

  /**
   * Returns null so that parse can reject in a single statement.
   */
  private static @Nullable Reply reject(@Nullable TraceLogger traceLogger, String reason) {
    if (traceLogger != null) {
      traceLogger.Log(reason);
    }
    return null;
  }

  /**
   * Builds a Binding request: a 20-byte header with message type 1, the cookie and txId, plus an
   * 8-byte CHANGE-REQUEST attribute when changeRequest is nonzero. A txId longer than 12 bytes
   * overflows the exactly sized buffer and throws.
   */
  public static byte[] Request(byte[] txId, int changeRequest) {
    ByteBuffer result = ByteBuffer.allocate(changeRequest == 0 ? 20 : 28);
    result
        .putShort((short) 1)
        .putShort((short) (changeRequest == 0 ? 0 : 8))
        .putInt(COOKIE)
        .put(txId);
    if (changeRequest != 0) {
      result.putShort((short) 0x0003).putShort((short) 4).putInt(changeRequest);
    }
    return result.array();
  }

  /**
   * Formats nanoseconds as seconds with three decimals, so 1500000000 gives 1.500s; Locale.US
   * keeps a dot as the separator.
   */
  private static String seconds(long nanos) {
    return String.format(Locale.US, "%.3fs", nanos / 1_000_000_000d);
  }

  private void trace(String message) {
    // The field is read once, so the null check and the call use the same logger.
    TraceLogger traceLogger = traceLogger_;
    if (traceLogger != null) {
      traceLogger.Log(message);
    }
  }

  /** Idempotently cancels the active exchange and releases its socket. */
  public void Cancel() {
    // The flag is set before the close, so an exchange woken by the closed socket sees it; open
    // rechecks it for a socket published after this read.
    cancelled_ = true;
    DatagramSocket socket = socket_;
    if (socket != null) {
      socket.close();
    }
  }

  /**
   * Compares the mappings seen from every distinct resolved address; a single address falls back to
   * {@link #Run(InetSocketAddress, SocketFactory)}.
   */
  public Result RunResolved(List<InetSocketAddress> targets, SocketFactory factory) {
    // The LinkedHashSet drops duplicate targets and keeps their order.
    List<InetSocketAddress> resolved = new ArrayList<>(new LinkedHashSet<>(targets));
    // An empty list falls through: nothing is probed, and mapping ends INCONCLUSIVE with
    // insufficient_stable_addresses.
    if (resolved.size() == 1) {
      trace("step:comparisonUnavailable reason:only_one_resolved_address target:" + resolved.get(0));
      return Run(resolved.get(0), factory);
    }
    Result result = new Result();
    // Stays UNSUPPORTED unless some address offers a usable OTHER-ADDRESS for detectFiltering.
    result.filteringStatus = "UNSUPPORTED";
    // One deadline bounds the whole multi-address probe.
    deadlineNs_ = System.nanoTime() + 30_000_000_000L;
    trace("step:multiAddressBegin targets:" + resolved + " deadline:" + seconds(30_000_000_000L));
    List<Reply> initialReplies = new ArrayList<>();
    for (InetSocketAddress target : resolved) {
      AddressResult addressResult = new AddressResult();
      addressResult.server = target.toString();
      result.addressResults.add(addressResult);
      // Placeholders keep replies aligned by index with resolved and addressResults.
      initialReplies.add(null);
    }
    try (DatagramSocket socket = open(factory)) {
      // Bind against every address first, then repeat each binding as a control.
      for (int i = 0; i < resolved.size(); i++) {
        AddressResult addressResult = result.addressResults.get(i);
        Reply reply =
            exchangeAddress(socket, resolved.get(i), addressResult, "initial");
        initialReplies.set(i, reply);
        if (reply != null) {
          addressResult.mappedAddress = reply.mapped.toString();
          addressResult.status = "AWAITING_CONTROL";
          // translated and mappedAddress come from the first address that answered.
          if (result.mappedAddress.isEmpty()) {
            result.mappedAddress = addressResult.mappedAddress;
            result.translated = !reply.mapped.equals(socket.getLocalSocketAddress());
          }
        }
      }
      InetSocketAddress firstMapped = null;
      boolean distinct = false, unstable = false;
      int stable = 0;
      for (int i = 0; i < resolved.size(); i++) {
        Reply initial = initialReplies.get(i);
        if (initial == null) {
          continue;
        }
        AddressResult addressResult = result.addressResults.get(i);
        // Each control repeats its target only after all initial bindings, so each mapping is
        // checked across the traffic sent to the other addresses.
        Reply control = exchangeAddress(socket, resolved.get(i), addressResult, "control");
        if (control == null) {
          continue;
        }
        addressResult.controlMappedAddress = control.mapped.toString();
        // An UNSTABLE address takes no part in the comparison of tuples.
        if (!initial.mapped.equals(control.mapped)) {
          addressResult.status = "UNSTABLE";
          unstable = true;
        } else {
          addressResult.status = "STABLE";
          stable++;
          if (firstMapped == null) {
            firstMapped = initial.mapped;
          } else if (!firstMapped.equals(initial.mapped)) {
            // distinct becomes true when any later stable tuple differs from the first stable one.
            distinct = true;
          }
        }
        trace(
            "step:addressResult target:"
                + resolved.get(i)
                + " mapped:"
                + addressResult.mappedAddress
                + " controlMapped:"
                + addressResult.controlMappedAddress
                + " status:"
                + addressResult.status);
      }
      // Needs two stable addresses and no unstable one. For example, A and B stable with equal
      // tuples and C timed out gives ENDPOINT_INDEPENDENT with the _partial reason, while a single
      // UNSTABLE address makes the result INCONCLUSIVE.
      if (stable >= 2 && !unstable) {
        result.mapping =
            distinct ? Behavior.DESTINATION_DEPENDENT : Behavior.ENDPOINT_INDEPENDENT;
        result.mappingStatus = "INFERRED";
        result.reason =
            stable == resolved.size()
                ? "multi_address_mapping_comparison"
                : "multi_address_mapping_comparison_partial";
      } else {
        result.mappingStatus = "INCONCLUSIVE";
        result.reason =
            unstable ? "comparison_mapping_unstable" : "insufficient_stable_addresses";
      }
      for (int i = 0; i < resolved.size(); i++) {
        // Filtering runs once, on its own socket, against the first address whose initial reply
        // has a usable OTHER-ADDRESS.
        if (initialReplies.get(i) != null && hasAlternate(initialReplies.get(i), resolved.get(i))) {
          detectFiltering(resolved.get(i), factory, result);
          break;
        }
      }
    } catch (IOException | RuntimeException e) {
      // Replaces any mapping reason, but keeps mapping fields that were already set.
      result.reason = cancelled_ ? "cancelled" : e.getClass().getSimpleName() + ":" + e.getMessage();
      trace("step:probeError reason:" + result.reason);
    } finally {
      // Clears the reference Cancel would close; try-with-resources closes the socket itself.
      socket_ = null;
      trace(
          "step:multiAddressEnd mapping:"
              + result.mapping
              + " filtering:"
              + result.filtering
              + " reason:"
              + result.reason);
    }
    return result;
  }

  /** Sets the logger that receives step traces. */
  public void SetTraceLogger(@Nullable TraceLogger traceLogger) {
    // Applies from the next trace onward; null stops tracing.
    this.traceLogger_ = traceLogger;
  }

  /** Runs mapping on two controllable-change endpoints and filtering on the primary endpoint. */
  public Result Run(
      InetSocketAddress primary,
      @Nullable InetSocketAddress comparison,
      SocketFactory socketFactory) {
    // The mapping tests share one socket, so every binding leaves from the same local port;
    // filtering follows on a socket of its own.
    Result result = new Result();
    deadlineNs_ = System.nanoTime() + 30_000_000_000L;
    trace(
        "step:probeBegin primary:"
            + primary
            + " comparison:"
            + comparison
            + " deadline:"
            + seconds(30_000_000_000L));
    try (DatagramSocket socket = open(socketFactory)) {
      // Without this first binding nothing else runs: the reason is binding_timeout and both
      // statuses stay UNKNOWN.
      Reply bindReply = exchange(socket, primary, primary, 0);
      if (bindReply == null) {
        result.reason = "binding_timeout";
        return result;
      }
      result.mappedAddress = bindReply.mapped.toString();
      // True when the reflexive tuple differs from the socket's local address.
      result.translated = !bindReply.mapped.equals(socket.getLocalSocketAddress());
      if (!hasAlternate(bindReply, primary)) {
        trace("step:alternateUnavailable other:" + bindReply.other + " comparison:" + comparison);
        result.reason = "rfc5780_other_address_missing_or_invalid";
        result.mappingStatus = "UNSUPPORTED";
        result.filteringStatus = "UNSUPPORTED";
        if (comparison != null) {
          // Without OTHER-ADDRESS a second server still allows a mapping comparison; filtering
          // remains unsupported.
          detectComparisonMapping(socket, primary, comparison, bindReply, result);
        }
        return result;
      }

      // RFC 5780 §4.2, Test II: alternate IP, primary port.
      InetSocketAddress secondaryPort =
          new InetSocketAddress(bindReply.other.getAddress(), primary.getPort());
      // The same mapped tuple toward a different IP shows endpoint-independent mapping directly.
      Reply alternate = exchange(socket, secondaryPort, secondaryPort, 0);
      if (alternate == null) {
        result.mappingStatus = "TIMEOUT";
      } else if (bindReply.mapped.equals(alternate.mapped)) {
        result.mapping = Behavior.ENDPOINT_INDEPENDENT;
        result.mappingStatus = "OBSERVED";
      } else {
        // Test III uses the alternate IP and alternate port; equal tuples for both alternate-IP
        // tests mean the port made no difference, so mapping is address-dependent.
        Reply alternateAddress =
            exchange(socket, bindReply.other, bindReply.other, 0);
        if (alternateAddress == null) {
          result.mappingStatus = "TIMEOUT";
        } else {
          result.mapping =
              alternate.mapped.equals(alternateAddress.mapped)
                  ? Behavior.ADDRESS_DEPENDENT
                  : Behavior.ADDRESS_AND_PORT_DEPENDENT;
          result.mappingStatus = "OBSERVED";
        }
      }
      // Rechecked only when a class was reached; TIMEOUT statuses are left as they are.
      if (result.mapping != Behavior.UNKNOWN) {
        // Recheck the primary tuple; a lost reply or a changed mapping here makes the whole mapping
        // classification inconclusive.
        Reply primaryRecheck = exchange(socket, primary, primary, 0);
        if (primaryRecheck == null || !primaryRecheck.mapped.equals(bindReply.mapped)) {
          result.mapping = Behavior.UNKNOWN;
          result.mappingStatus = "INCONCLUSIVE";
        }
      }
      // Runs even when mapping timed out or became inconclusive, because filtering opens its own
      // socket and makes its own bindings.
      detectFiltering(primary, socketFactory, result);
    } catch (IOException | RuntimeException e) {
      // After Cancel, any exception that follows is reported simply as cancelled.
      result.reason = cancelled_ ? "cancelled" : e.getClass().getSimpleName() + ":" + e.getMessage();
      trace("step:probeError reason:" + result.reason);
    } finally {
      socket_ = null;
      trace(
          "step:probeEnd mapping:"
              + result.mapping
              + " filtering:"
              + result.filtering
              + " reason:"
              + result.reason);
    }
    return result;
  }
}
