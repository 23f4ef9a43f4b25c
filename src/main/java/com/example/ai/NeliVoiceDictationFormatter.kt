/*
 * Turns raw dictated speech into tidy written text through a fixed series of regex passes. The
 * passes, in order, are self-corrections, spoken punctuation commands, filler and repeated-word
 * removal, spacing, pronoun and contraction fixes, capitalization, a closing punctuation mark and
 * a style preset. It also reports the word count, words per minute and how many fillers were
 * removed. The object holds no mutable state, so calls are independent.
 */
package com.example.ai

import kotlin.math.roundToInt

object NeliVoiceDictationFormatter {

    /**
     * The pattern also consumes commas, spaces and tabs that follow the filler, so "Um, so"
     * becomes " so" before spacing is collapsed.
     */
    private val fillerWordRegex = Regex(
        pattern = "\\b(?:uh+|um+|uhm+|erm+|hmm+|ah+|er)\\b[, \\t]*",
        option = RegexOption.IGNORE_CASE
    )

    /**
     * A phrase matches only at the start or after a space or tab, and only when followed by a
     * comma, whitespace, a newline or the end. This keeps "kind of" inside "mankind of" from
     * matching. After "do", "does", "did", "what" or "which" the phrase is meant ("do you know",
     * "what kind of"), so it stays.
     */
    private val conversationalFillerRegex = Regex(
        pattern = "(?:^|[ \\t])(?<!\\b(?:do|does|did|what|which)[ \\t])(?:you know|i mean|sort of|kind of)(?:,|[ \\t]+|(?=\\n)|$)",
        option = RegexOption.IGNORE_CASE
    )

    /**
     * The backreference matches case-insensitively, so "The the" collapses to "The". It handles
     * words of 16 letters at most.
     */
    private val repeatedWordRegex = Regex(
        pattern = "\\b([a-zA-Z]{1,16})\\s+\\1\\b",
        option = RegexOption.IGNORE_CASE
    )

    private val questionStarters = setOf(
        "what", "where", "when", "who", "whom", "whose", "why", "how",
        "is", "are", "was", "were", "can", "could", "would", "will",
        "should", "do", "does", "did", "have", "has", "je"
    )

    /**
     * The order matters: self-corrections run before spoken commands, and filler counts are taken
     * before each replacement. The summed count also includes repeated-word collapses.
     */
    fun cleanDictatedText(
        rawText: String,
        preset: DictationStylePreset = DictationStylePreset.CLEAN_FLOW,
        durationMs: Long = 0L
    ): DictationCleanupResult {
        val original = rawText.trim()
        // Blank input returns all zeros, and the original is reported as empty rather than as the
        // whitespace that was given.
        if (original.isBlank()) {
            return DictationCleanupResult(
                rawText = "",
                cleanedText = "",
                wordCount = 0,
                estimatedWpm = 0,
                removedFillersCount = 0
            )
        }

        var text = original
        text = applySelfCorrections(text)
        text = text.replace(Regex("\\bnew paragraph\\b", RegexOption.IGNORE_CASE), "\n\n")
        text = text.replace(Regex("\\bnew line\\b", RegexOption.IGNORE_CASE), "\n")
        text = text.replace(Regex("\\bbullet point\\b", RegexOption.IGNORE_CASE), "\n• ")
        text = text.replace(Regex("\\bquestion mark\\b", RegexOption.IGNORE_CASE), "?")
        text = text.replace(Regex("\\bexclamation mark\\b|\\bexclamation point\\b", RegexOption.IGNORE_CASE), "!")
        text = text.replace(Regex("\\bfull stop\\b|\\bperiod\\b", RegexOption.IGNORE_CASE), ".")
        text = text.replace(Regex("\\bcomma\\b", RegexOption.IGNORE_CASE), ",")

        var fillerWordsRemoved = fillerWordRegex.findAll(text).count()
        text = text.replace(fillerWordRegex, " ")
        fillerWordsRemoved += conversationalFillerRegex.findAll(text).count()
        text = text.replace(conversationalFillerRegex, " ")

        // Matches do not overlap, so one pass turns "the the the" into "the the"; the second pass
        // reduces it to "the".
        repeat(2) {
            fillerWordsRemoved += repeatedWordRegex.findAll(text).count()
            text = text.replace(repeatedWordRegex, "$1")
        }

        text = text.replace(Regex("[ \\t]+"), " ")
        // Spaces before punctuation are removed, then a space is inserted after punctuation that
        // is directly followed by a letter. For example, "hi ,there" becomes "hi, there".
        text = text.replace(Regex("[ \\t]+([,.?!])"), "$1")
        text = text.replace(Regex("([,.?!])([A-Za-z])"), "$1 $2")
        text = text.replace(Regex("[ \\t]*\\n[ \\t]*"), "\n").trim()
        // This match is case-sensitive, so only a lowercase standalone "i" is raised.
        text = text.replace(Regex("\\bi\\b"), "I")
        text = text.replace(Regex("\\bi'm\\b", RegexOption.IGNORE_CASE), "I'm")
        text = text.replace(Regex("\\bi'll\\b", RegexOption.IGNORE_CASE), "I'll")
        text = text.replace(Regex("\\bi've\\b", RegexOption.IGNORE_CASE), "I've")
        text = text.replace(Regex("\\bdont\\b", RegexOption.IGNORE_CASE), "don't")
        text = text.replace(Regex("\\bcant\\b", RegexOption.IGNORE_CASE), "can't")
        text = text.replace(Regex("\\bwont\\b", RegexOption.IGNORE_CASE), "won't")
        text = capitalizeSentences(text)

        // The check uses only the first word of the whole text. For example, "how are you" ends
        // with "?", and "call me" ends with ".".
        if (text.isNotEmpty() && text.last() !in setOf('.', '?', '!', ':', ',')) {
            val firstToken = text.substringBefore(' ')
                .lowercase()
                .filter { it.isLetter() }
            text += if (firstToken in questionStarters) "?" else "."
        }

        text = when (preset) {
            DictationStylePreset.CLEAN_FLOW -> text
            DictationStylePreset.MESSAGE -> text.replace("\n\n", "\n")
            DictationStylePreset.EMAIL -> {
                // Text that already opens with a greeting is left unwrapped, with no sign-off
                // added.
                if (Regex("^(?:hi|hello)\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)) {
                    text
                } else {
                    "Hi,\n\n$text\n\nBest regards,"
                }
            }
            DictationStylePreset.BULLET_NOTES -> {
                // Text is split after sentence-ending punctuation or at newlines, and existing
                // bullet marks are stripped so they are not doubled.
                val lines = text
                    .split(Regex("(?<=[.!?])\\s+|\\n+"))
                    .map { it.trim().removePrefix("•").trim() }
                    .filter { it.isNotBlank() }
                if (lines.size <= 1) "• ${text.removePrefix("•").trim()}"
                else lines.joinToString("\n") { "• $it" }
            }
        }

        // Tokens without a letter or digit, such as "•", are not counted, but the added email
        // greeting and sign-off are.
        val words = text
            .split(Regex("\\s+"))
            .count { word -> word.any { it.isLetterOrDigit() } }
        val wordsPerMinute = when {
            // With timing, 30 words in 6000 ms gives 300 wpm, clamped to the range 20–340. Without
            // timing, 5 words gives 90, which is raised to the floor of 120.
            durationMs >= 500L && words > 0 -> (words * 60000.0 / durationMs).roundToInt().coerceIn(20, 340)
            words > 0 -> (words * 18).coerceIn(120, 240)
            else -> 0
        }

        return DictationCleanupResult(
            rawText = original,
            cleanedText = text,
            wordCount = words,
            estimatedWpm = wordsPerMinute,
            removedFillersCount = fillerWordsRemoved
        )
    }

    /**
     * This removes everything from the start of the current sentence through "scratch that". It
     * then drops the word before a correction marker, so "at five no wait six" becomes "at six"
     * and "at 5 no actually at 6" becomes "at at 6", which the repeated-word pass makes "at 6".
     */
    private fun applySelfCorrections(input: String): String {
        val scratchRemoved = input.replace(
            Regex("[^.?!\\n]*\\bscratch that\\b[,\\s]*", RegexOption.IGNORE_CASE),
            ""
        )
        return scratchRemoved.replace(
            Regex("\\b\\S+\\s+(?:no actually|no wait|wait no|i mean)\\s+(\\S+)", RegexOption.IGNORE_CASE),
            "$1"
        )
    }

    /**
     * The flag stays set across digits and spaces, except after a decimal point, so the next letter after a newline or
     * sentence-ending mark is capitalized, as is the first letter in the text.
     */
    private fun capitalizeSentences(input: String): String {
        val builder = StringBuilder(input.length)
        var capitalizeNext = true
        input.forEach { character ->
            when {
                capitalizeNext && character.isLetter() -> {
                    builder.append(character.uppercaseChar())
                    capitalizeNext = false
                }
                else -> {
                    builder.append(character)
                    if (character == '\n' || character == '.' || character == '!' || character == '?') {
                        capitalizeNext = true
                    } else if (character.isDigit() && builder.length >= 2 && builder[builder.length - 2] == '.') {
                        capitalizeNext = false
                    }
                }
            }
        }
        return builder.toString()
    }
}
