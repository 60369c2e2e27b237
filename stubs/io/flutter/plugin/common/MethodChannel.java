// Stand-in for the Flutter Android embedding (not served): a named channel over a BinaryMessenger. Calls
// arrive as MethodCall objects and replies travel back as a Reply holding success, error or not-implemented.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, final Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback == null ? null : reply -> {
            if (reply instanceof Reply) {
                ((Reply) reply).deliver(callback);
            } else {
                callback.notImplemented();
            }
        });
    }

    public void setMethodCallHandler(final MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            // An exception thrown by the handler is not turned into a reply here, so it reaches
            // whoever delivered the message. Flutter's channel catches a RuntimeException and
            // replies with the error code "error".
            handler.onMethodCall(call, new Result() {
                @Override
                public void success(Object result) {
                    if (reply != null) reply.reply(new Reply(0, result, null, null));
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    if (reply != null) reply.reply(new Reply(1, errorDetails, errorCode, errorMessage));
                }

                @Override
                public void notImplemented() {
                    if (reply != null) reply.reply(new Reply(2, null, null, null));
                }
            });
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /** One reply to a method call, as it travels back over the messenger. */
    public static final class Reply {
        final int kind;
        final Object value;
        final String errorCode;
        final String errorMessage;

        Reply(int kind, Object value, String errorCode, String errorMessage) {
            this.kind = kind;
            this.value = value;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public void deliver(Result result) {
            if (kind == 0) result.success(value);
            else if (kind == 1) result.error(errorCode, errorMessage, value);
            else result.notImplemented();
        }
    }
}
