/*
 * Builds a log-ready map describing a possibly null input string, cut to at most limitCharacters,
 * along with its length, truncation state and omitted character count.
 */
package com.norvovia.logging

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
object LogInputSanitizer {
    fun summarizeInput(input: String?, limitCharacters: Int = 4 * 1024): Map<String, Any?> {
        // A limit outside 1 to 4096 throws IllegalArgumentException.
        require(limitCharacters in 1..4 * 1024)
        // If the cut would split a surrogate pair, it moves back one char. For example, length 10,
        // limit 5 and a pair at indices 4 and 5 give safeEnd 4, with 6 omitted.
        val safeEnd = minOf(input?.length ?: 0, limitCharacters).let { end ->
            if (
                end < (input?.length ?: 0) &&
                end > 0 &&
                input?.get(end - 1)?.isHighSurrogate() == true &&
                input.get(end)?.isLowSurrogate() == true
            ) end - 1 else end
        }
        val truncated = input != null && safeEnd < input.length
        return mapOf(
            "inputPresent" to !input.isNullOrEmpty(),
            "inputLength" to input?.length,
            "input" to input?.substring(0, safeEnd),
            "inputComplete" to !truncated,
            "inputTruncated" to truncated,
            "inputLimitCharacters" to limitCharacters,
            "inputOmittedCharacters" to (input?.length ?: 0) - safeEnd,
            "inputTruncationReason" to if (truncated) "size_limit" else null,
        )
    }
}
