package de.zenderen.minecraft_modding_toolkit.gradle.project_plugin.util

/**
 * Connects each of the given strings in camel case.
 *
 * @param words The strings which should be connected in camel case.
 * @return The resulting camel case string from all the words.
 */
fun joinCamelCase(vararg words: String): String {
    val resultBuilder = StringBuilder()
    words.forEach { word ->
        if (word.isNotEmpty()) {
            val firstLetter = word[0]
            resultBuilder.append(if (firstLetter.isLowerCase()) firstLetter.uppercaseChar() else firstLetter)
            resultBuilder.append(word.substring(1))
        }
    }
    // Every word is capitalised first, then only the first character is lowered, e.g. ("run",
    // "Client") gives "runClient".
    return resultBuilder.toString().replaceFirstChar { it.lowercaseChar() }
}
