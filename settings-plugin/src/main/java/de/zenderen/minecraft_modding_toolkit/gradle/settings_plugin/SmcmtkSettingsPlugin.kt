/*
 * Configures a Gradle settings build from a per-Minecraft-version directory chosen in the root
 * gradle.properties. It reads that directory's own properties to pick a Fabric Loom variant and
 * pins the toolkit's project plugin to the manifest version. Once the settings script has run, it
 * adds the directory's version catalog as "mcLibs" and the chosen Loom plugin at the version set
 * on the "smcmtk" extension.
 */
package de.zenderen.minecraft_modding_toolkit.gradle.settings_plugin

import java.io.File
import java.io.FileInputStream
import java.util.Properties

import javax.inject.Inject

import org.gradle.api.IsolatedAction
import org.gradle.api.Plugin
import org.gradle.api.initialization.Settings
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.api.model.ObjectFactory
import org.gradle.api.plugins.ExtraPropertiesExtension

abstract class SmcmtkSettingsPlugin : Plugin<Settings> {
	private val logger: Logger by lazy { Logging.getLogger(javaClass) }

	@get:Inject
	protected abstract val objectFactory: ObjectFactory

	override fun apply(settings: Settings) {
		val rootDir = settings.rootDir
		val gradleProperties = loadProperties(rootDir.resolve("gradle.properties"))

		// A missing key throws and stops the build; for example, a descriptor of 1.21 selects
		// gradle/mc-1.21.
		val minecraftVersionDescriptor = gradleProperties["minecraft.version.descriptor"] ?: error("Missing minecraft.version.descriptor in gradle.properties")
		val minecraftVersionDir = rootDir.resolve("gradle/mc-$minecraftVersionDescriptor")

		val minecraftVersionProperties = loadProperties(minecraftVersionDir.resolve("gradle.properties"))
		val fabricLoom = minecraftVersionProperties["fabric.loom"]
		val extension = settings.extensions.create("smcmtk", SmcmtkSettingsExtension::class.java)

		val smcmtkManifest = SmcmtkManifest.resolve()

		// An absent or unrecognised value gives null, so no Loom plugin is added and no
		// per-project properties are set.
		val fabricLoomModule = when (fabricLoom) {
			"plain" -> "net.fabricmc.fabric-loom"
			"remap" -> "net.fabricmc.fabric-loom-remap"
			else -> null
		}
		fabricLoomModule?.let {
			logger.info("Choosing Fabric Loom $it")
		}

		settings.pluginManagement.plugins {
			id(PROJECT_PLUGIN_ID).version(smcmtkManifest.version)
		}

		// This is deferred so that extension.fabricLoomVersion holds the value the settings script
		// assigned after apply returned.
		settings.gradle.settingsEvaluated {
			// version catalog of the selected Minecraft version
			settings.dependencyResolutionManagement.versionCatalogs.create("mcLibs") {
				from(objectFactory.fileCollection().from(minecraftVersionDir.resolve("libs.versions.toml")))
			}
			// the chosen Loom plugin, at the version set in settings
			fabricLoomModule?.let {
				settings.pluginManagement.plugins { id(it).version(extension.fabricLoomVersion.get()) }
			}
		}

		if(fabricLoom == "plain") { // plain Loom: turn off obfuscation and remapping in every project
			settings.gradle.lifecycle.beforeProject(IsolatedAction {
				extensions.findByType(ExtraPropertiesExtension::class.java)?.let {
					it.set("fabric.loom.disableObfuscation", "true")
					it.set("fabric.loom.dontRemap", "true")
				}
			})
		}
	}

	private fun loadProperties(file: File): Properties {
		return Properties().apply {
			// A missing file throws here, and use closes the stream even when load fails.
			FileInputStream(file).use { load(it) }
		}
	}

	companion object {
		private const val PROJECT_PLUGIN_ID = "de.zenderen.minecraft-modding-toolkit.project-plugin"
	}
}
