/*
 * A Gradle plugin that registers the `smcmtk` extension and adapts the build to Fabric Loom when
 * Loom classes are visible to this plugin's classloader. `apply` stores the project, creates the
 * extension and sets the per-Minecraft-version properties convention. The public configure methods
 * read the lateinit `project`, so they must run after `apply`. Every Loom interaction goes through
 * the lazily created `loomProxy`, which is null without Loom, so those steps are skipped by
 * null-safe calls.
 */
package de.zenderen.minecraft_modding_toolkit.gradle.project_plugin

import de.zenderen.minecraft_modding_toolkit.gradle.project_plugin.util.joinCamelCase
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.VersionCatalogsExtension
import org.gradle.api.file.DuplicatesStrategy
import org.gradle.api.file.ProjectLayout
import org.gradle.api.file.RegularFile
import org.gradle.api.logging.Logging
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.SourceSet
import org.gradle.language.jvm.tasks.ProcessResources
import java.util.Properties
import javax.inject.Inject

abstract class SmcmtkProjectPlugin : Plugin<Project> {
	companion object {
		/**
		 * Used internally to determine whether we are working with Loom at all.
		 * This should not be a type in any external dependency.
		 */
		private const val LOOM_SAMPLE_CLASS_NAME = "net.fabricmc.loom.LoomRemapGradlePlugin"

		/**
		 * Base configurations that get `mod`-prefixed counterparts which they extend from.
		 */
		private val MOD_BASE_CONFIGURATION_NAMES = arrayOf("api", "implementation", "compileOnly", "runtimeOnly", "localRuntime")
		/**
		 * Matches the `accessWidener vN ` header only up to the namespace token, including the
		 * trailing whitespace, so the namespace can be replaced.
		 */
		private val ACCESS_WIDENER_DECLARATION_PATTERN = "^accessWidener\\s+v\\d+\\s+".toRegex()
	}

	@get:Inject
	protected abstract val providers: ProviderFactory

	@get:Inject
	protected abstract val projectLayout: ProjectLayout

	private val logger by lazy { Logging.getLogger(this::class.java) }

	private lateinit var project: Project
	private lateinit var extension: SmcmtkProjectExtension

	/**
	 * Passing `false` only checks that the class can be loaded, without initialising it. Evaluated
	 * once, when the plugin instance is constructed.
	 */
	private val loomPresent = try {
		Class.forName(LOOM_SAMPLE_CLASS_NAME, false, this::class.java.classLoader)
		true
	} catch (e: ClassNotFoundException) {
		false
	}

	/**
	 * Lazy, because `project` is assigned only in `apply`. Touching this earlier would fail on the
	 * uninitialised lateinit.
	 */
	private val loomProxy by lazy {
		if (loomPresent)
			SmcmtkLoomProxy(project) { project.extensions.findByName("loom") }
		else
			null
	}

	override fun apply(project: Project) {
		this.project = project

		extension = project.extensions.create("smcmtk", SmcmtkProjectExtension::class.java, this)

		// Minecraft version specific properties are read from the settings directory
		extension.mcProps.convention(
			providers.gradleProperty("minecraft.version.descriptor")
				.flatMap {
					// For example, a descriptor of `1.21` reads `gradle/mc-1.21/gradle.properties`
					// relative to the settings directory. Without the property, the convention
					// stays absent.
					providers.fileContents(projectLayout.settingsDirectory.file("gradle/mc-$it/gradle.properties"))
						.asBytes
				}
				.map { bytes -> Properties().apply { load(bytes.inputStream()) } }
				.map { properties -> properties.stringPropertyNames().associateWith { properties.getProperty(it) } }
		)

		/*
		Let the `namedElements` configuration extend `apiElements` for non-remapping builds as well.
		 */
		loomProxy?.onPlainPlugin {
			project.configurations.maybeCreate("namedElements")
				.extendsFrom(project.configurations.getByName("apiElements"))

			// The non-null assertion holds because this callback is registered only through a
			// non-null proxy.
			if (loomProxy!!.isLoomPlainDetectionIssue()) logger.warn(
				"""
				Plain loom plugin is applied as a class not via a plugin id, this may cause issues with Loom not disabling remapping.
				If you apply the loom plugin through a convention plugin, make sure the convention build uses compileOnly instead of implementation.
				""".trimIndent()
			)
		}
	}

	fun configureMojangMappings() {
		loomProxy?.onRemapPlugin {
			// Either a missing `mcLibs` catalog or a missing `parchment` entry yields null, which
			// selects plain Mojang mappings.
			val parchment = project.extensions.getByType(VersionCatalogsExtension::class.java)
				.find("mcLibs")
				.orElse(null)
				?.findLibrary("parchment")
				?.orElse(null)

			loomProxy?.configureOfficialMojangMappings(parchment)
		}

		/*
		For non-remapping builds, the access wideners in the resources are handled explicitly.
		 */
		loomProxy?.onPlainPlugin {
			// INCLUDE lets duplicate `.accesswidener` files through processResources instead of
			// applying another duplicates strategy to them.
			project.tasks.withType(ProcessResources::class.java).findByName("processResources")
				?.filesMatching("*.accesswidener") { it.duplicatesStrategy = DuplicatesStrategy.INCLUDE }
		}
	}

	fun createModConfigurations(sourceSets: Collection<SourceSet>) {
		loomProxy?.onRemapPlugin {
			// The main source set is excluded. Remap configurations are created only for the other
			// sets.
			sourceSets.filter { it.name != "main" }.forEach {
				loomProxy?.createRemapConfiguration(it)
			}
		}

		/*
		Without remapping, each existing base configuration extends its `mod`-prefixed counterpart.
		*/
		loomProxy?.onPlainPlugin {
			sourceSets.forEach { sourceSet ->
				val prefix = if (sourceSet.name == "main") "" else sourceSet.name

				MOD_BASE_CONFIGURATION_NAMES.forEach { baseName ->
					val name = joinCamelCase(prefix, baseName)
					// Base configurations that do not exist for this source set are skipped, not
					// created. Only their `mod` counterparts are created on demand.
					val config = project.configurations.findByName(name) ?: return@forEach
					config.extendsFrom(project.configurations.maybeCreate(joinCamelCase("mod", name)))
				}
			}
		}
	}

	fun configureAccessWidener(file: RegularFile) {
		logger.debug("Configuring access widener {}", file)
		// A missing file returns before any Loom check, so the path is never set for it.
		if (!file.asFile.isFile) {
			logger.debug("Skipping access widener configuration for non-existing file {}", file)
			return
		}

		if (!loomPresent)
			return

		// The plain plugin is checked first, so if both Loom plugins are applied, `official` wins.
		val accessWidenerNamesType = when {
			loomProxy?.hasPlainPlugin() == true -> "official"
			loomProxy?.hasRemapPlugin() == true -> "named"
			else -> null
		}

		if (accessWidenerNamesType != null) {
			logger.info("Changing access widener names type of $file to $accessWidenerNamesType")
			file.asFile.writeText(
				file.asFile.readText(charset = Charsets.UTF_8)
					.lines()
					.joinToString("\n") { line ->
						val match = ACCESS_WIDENER_DECLARATION_PATTERN.matchAt(line, 0)
						if (match != null)
							line.substring(match.range) + accessWidenerNamesType
						else
							line
					}
			)
		} else {
			// The access widener path is still set below, even when the names type is unknown.
			logger.warn("Could not determine access widener names type for $file")
		}

		loomProxy?.setAccessWidenerPath(file)
	}
}
