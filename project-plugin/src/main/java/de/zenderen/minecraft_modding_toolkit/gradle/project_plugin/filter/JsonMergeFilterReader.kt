package de.zenderen.minecraft_modding_toolkit.gradle.project_plugin.filter

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.io.FilterReader
import java.io.Reader
import java.io.StringReader
import java.nio.CharBuffer

/**
 * A file filter reader that performs a deep merge with a given JSON object if the input file is JSON, too.
 */
class JsonMergeFilterReader(input: Reader) : FilterReader(input) {
	companion object {
		/**
		 * The Gson object that should be used for (de)serialization of json objects.
		 */
		val GSON: Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
	}

	/**
	 * The map of which keys and values will be added to the read json object.
	 *
	 * **Note:** All changes to this variable _may not_ happen after the first invocation of any read operation.
	 */
	var merge = mutableMapOf<String, Any>()

	/**
	 * Parsing and merging run once, on the first call of any overridden method, consuming the
	 * whole input; later changes to merge are ignored.
	 */
	val result: Lazy<StringReader> = lazy {
		val inputJson = GSON.fromJson<Any>(input, Any::class.java)
		val mergedJson = update(inputJson, merge)
		StringReader(GSON.toJson(mergedJson))
	}

	/**
	 * Updates a json element with the data of another json element depending on their types.
	 * Two [Collection]s are concatenated, two [Map]s result in a deep merge, else the update element overrides the input.
	 * @param input The old object that should be updated from the second element.
	 * @param update The new object used for updating the first element.
	 * @return The input object, updated by the update object.
	 */
	private fun update(input: Any?, update: Any?): Any? {
		// Lists are appended rather than merged by index or value, e.g. [1, 2] with [2] gives [1,
		// 2, 2].
		return if (input is Collection<*> && update is Collection<*>) {
			input + update
		} else if (input is Map<*, *> && update is Map<*, *>) {
			// A fresh map is filled so the input map is never modified; keys only in input keep
			// their values.
			val result = mutableMapOf<Any?, Any?>()
			result.putAll(input)
			update.forEach { (key, updateValue) ->
				result[key] = update(input[key], updateValue)
			}
			result
		} else {
			// On mismatched types, or when either side is a scalar, the update value wins.
			update
		}
	}

	override fun read() = result.value.read()

	override fun read(cbuf: CharArray?) = result.value.read(cbuf)

	override fun read(cbuf: CharArray?, off: Int, len: Int) = result.value.read(cbuf, off, len)

	override fun read(target: CharBuffer) = result.value.read(target)

	override fun skip(n: Long) = result.value.skip(n)

	override fun ready() = result.value.ready()

	override fun markSupported() = result.value.markSupported()

	override fun mark(readAheadLimit: Int) = result.value.mark(readAheadLimit)

	override fun reset() = result.value.reset()

	/**
	 * Closing also forces the lazy parse, even if nothing was read, and closes the wrapped reader.
	 */
	override fun close() {
		result.value.close()
		super.close()
	}

}
