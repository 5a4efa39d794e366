/*
 * Gives build scripts a settings object whose three methods each pass straight through to the
 * owning SmcmtkProjectPlugin, alongside a string-to-string mcProps map.
 */
package de.zenderen.minecraft_modding_toolkit.gradle.project_plugin

import org.gradle.api.file.RegularFile
import org.gradle.api.provider.MapProperty
import org.gradle.api.tasks.SourceSet

abstract class SmcmtkProjectExtension(
	private val smcmtkProjectPlugin: SmcmtkProjectPlugin
) {
	/**
	 * Left abstract, so a subclass or Gradle's generated instance must provide this property.
	 */
	abstract val mcProps: MapProperty<String, String>

	fun useMojangMappings() =
		smcmtkProjectPlugin.configureMojangMappings()

	fun createModConfigurations(sourceSets: List<SourceSet>) =
		smcmtkProjectPlugin.createModConfigurations(sourceSets)

	fun useAccessWidener(file: RegularFile) =
		smcmtkProjectPlugin.configureAccessWidener(file)
}
