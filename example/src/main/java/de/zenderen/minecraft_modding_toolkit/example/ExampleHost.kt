// Stands in for Gradle, which no registry reached here serves in a version that runs the toolkit:
// on Gradle 8.11.1's runtime (ProjectBuilder and Gradle's own settings classes) it does the host's
// part for both plugins on a mod workspace, in Gradle's order.
package de.zenderen.minecraft_modding_toolkit.example

import de.zenderen.minecraft_modding_toolkit.gradle.project_plugin.SmcmtkProjectExtension
import net.fabricmc.loom.api.LoomGradleExtensionAPI
import org.gradle.api.artifacts.VersionCatalog
import org.gradle.api.artifacts.VersionCatalogsExtension
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.TaskOutputsInternal
import org.gradle.api.internal.artifacts.dsl.CapabilityNotationParser
import org.gradle.api.internal.attributes.ImmutableAttributesFactory
import org.gradle.api.internal.catalog.DefaultDependenciesAccessors.DefaultVersionCatalogsExtension
import org.gradle.api.internal.catalog.DefaultVersionCatalogBuilder
import org.gradle.api.internal.catalog.VersionCatalogView
import org.gradle.api.internal.SettingsInternal
import org.gradle.api.internal.initialization.ScriptHandlerFactory
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.properties.GradleProperties
import org.gradle.plugin.management.internal.DefaultPluginRequest
import org.gradle.plugin.management.internal.PluginRequestInternal
import org.gradle.plugin.management.internal.PluginResolutionStrategyInternal
import org.gradle.plugin.use.internal.DefaultPluginId
import org.gradle.groovy.scripts.TextResourceScriptSource
import org.gradle.internal.resource.StringTextResource
import org.gradle.initialization.GradlePropertiesController
import org.gradle.initialization.SettingsFactory
import org.gradle.internal.instantiation.InstantiatorFactory
import org.gradle.invocation.IsolatedProjectEvaluationListenerProvider
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.system.exitProcess

/**
 * Wraps a ProjectBuilder project and its Gradle services. evaluateSettings must run before
 * evaluateProject, pluginVersion or report, because they read the lateinit settings. runTask and
 * report come after evaluateProject.
 */
class ExampleHost(dir: File) {
	/**
	 * Made absolute so that every resolve call below, and ProjectBuilder itself, get the same
	 * directory whatever the working directory is.
	 */
	val dir: File = dir.absoluteFile
	/**
	 * The Gradle user home lies under the workspace's build directory. That keeps each workspace's
	 * Gradle state inside it, and deleting build clears it.
	 */
	val project = ProjectBuilder.builder().withProjectDir(this.dir)
		.withGradleUserHomeDir(this.dir.resolve("build/gradle-user-home")).build() as ProjectInternal
	private val gradle = project.gradle as GradleInternal
	private val services = gradle.services
	/**
	 * Only evaluateSettings assigns this. Reading it earlier throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var settings: SettingsInternal

	/** Creates the settings, applies settings.gradle and fires settings-evaluated. */
	fun evaluateSettings() {
		// The properties ProjectBuilder loaded are unloaded first, then gradle.properties is read
		// from the workspace directory.
		val gradleProperties = services.get(GradlePropertiesController::class.java).run {
			unloadGradleProperties()
			loadGradlePropertiesFrom(dir, true)
			gradleProperties
		}
		// The swap happens before any settings exist. Code that reads GradleProperties from the
		// services while settings.gradle runs then sees the workspace's values.
		useGradleProperties(gradleProperties)
		val factory = SettingsFactory(
			services.get(InstantiatorFactory::class.java).decorateLenient(services), services,
			services.get(ScriptHandlerFactory::class.java)
		)
		// The script source is empty, so the settings object is created without running a script.
		// settings.gradle is applied on the next step instead.
		settings = factory.createSettings(
			gradle, dir, TextResourceScriptSource(StringTextResource("settings", "")),
			gradleProperties, gradle.startParameter, gradle.classLoaderScope
		).settings
		settings.apply(mapOf("from" to dir.resolve("settings.gradle")))
		// Callbacks that settings.gradle registered with settingsEvaluated run only now. The
		// settings plugin's mcLibs catalog and Loom version declaration are among them.
		gradle.buildListenerBroadcaster.settingsEvaluated(settings)
	}

	/**
	 * ProjectBuilder's build hands out GradleProperties that answer nothing; the service that holds
	 * them is pointed at the given ones, as Gradle does for a build's root.
	 */
	private fun useGradleProperties(properties: GradleProperties) {
		// The placeholder is matched by identity. Every field that holds this exact object gets
		// the new properties.
		val empty = services.get(GradleProperties::class.java)
		// An identity set keeps objects with their own equals apart and stops the walk from
		// looping on cycles.
		val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
		val queue = ArrayDeque<Any>(listOf(services))
		while (queue.isNotEmpty()) {
			val node = queue.removeFirst()
			// Queued values outside the org.gradle.internal.service package are dropped here, so
			// the walk stays inside the service graph.
			if (!node.javaClass.name.startsWith("org.gradle.internal.service.") || !seen.add(node)) continue
			// Covers the node's class and all its superclasses, leaving out static and primitive
			// fields.
			generateSequence<Class<*>>(node.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
				.filter { !Modifier.isStatic(it.modifiers) && !it.type.isPrimitive }
				.forEach { field ->
					field.isAccessible = true
					val value = field.get(node)
					when {
						// A replaced field is not queued, so the new properties object is never
						// walked.
						value === empty -> field.set(node, properties)
						// For containers, the elements are queued rather than the container
						// itself. For maps, only the values are queued, not the keys.
						value is Iterable<*> -> value.filterNotNull().forEach(queue::add)
						value is Array<*> -> value.filterNotNull().forEach(queue::add)
						value is Map<*, *> -> value.values.filterNotNull().forEach(queue::add)
						value != null -> queue.add(value)
					}
				}
		}
	}

	/** Runs the beforeProject actions, gives the project the settings' catalogs, applies build.gradle. */
	fun evaluateProject() {
		// isolateFor can give null, and then nothing runs. Running this before build.gradle lets
		// the plain-Loom action set the fabric.loom.* extra properties before any plugin reads
		// them.
		services.get(IsolatedProjectEvaluationListenerProvider::class.java).isolateFor(gradle)?.beforeEvaluate(project)
		// Each catalog declared in settings, such as mcLibs, is built into a view keyed by its
		// name. Any builder that is not a DefaultVersionCatalogBuilder throws ClassCastException.
		val catalogs = settings.dependencyResolutionManagement.dependenciesModelBuilders.associate {
			it.name to VersionCatalogView(
				(it as DefaultVersionCatalogBuilder).build(), project.providers, project.objects,
				project.services.get(ImmutableAttributesFactory::class.java), project.services.get(CapabilityNotationParser::class.java)
			) as VersionCatalog
		}
		// Registered before build.gradle is applied, so the build script and the project plugin
		// can look catalogs up by name.
		project.extensions.add(VersionCatalogsExtension::class.java, "versionCatalogs", DefaultVersionCatalogsExtension(catalogs))
		project.apply(mapOf("from" to dir.resolve("build.gradle")))
	}

	/** Runs a task's actions, as a first run with no earlier outputs. */
	fun runTask(name: String) = project.tasks.getByName(name).let { task ->
		(task.outputs as TaskOutputsInternal).setPreviousOutputFiles(project.files())
		task.actions.forEach { it.execute(task) }
	}

	/** The version that pluginManagement gives a plugin requested without one. */
	fun pluginVersion(id: String): String? =
		(settings.pluginManagement.resolutionStrategy as PluginResolutionStrategyInternal).applyTo(
			DefaultPluginRequest(DefaultPluginId.of(id), true, PluginRequestInternal.Origin.OTHER, null, null, null, null, null, null)
		).version

	/** What a user would check after the build has been configured and processResources has run. */
	fun report(): Map<String, Any?> {
		val configurations = project.configurations
		// This is null when no Loom plugin was applied. The two access-widener entries are then
		// null as well.
		val loom = project.extensions.findByName("loom") as LoomGradleExtensionAPI?
		val accessWidener = loom?.accessWidenerPath?.orNull?.asFile
		// Gives one version per plugin id, or null when pluginManagement does not declare it. For
		// example, a remap workspace yields null for net.fabricmc.fabric-loom.
		return listOf(PROJECT_PLUGIN_ID, "net.fabricmc.fabric-loom", "net.fabricmc.fabric-loom-remap")
			.associate { "pluginManagement $it" to pluginVersion(it) } + mapOf(
			"catalogs" to project.extensions.getByType(VersionCatalogsExtension::class.java).catalogNames,
			"extra properties" to project.extensions.extraProperties.properties.filterKeys { it.startsWith("fabric.loom.") },
			"smcmtk.mcProps" to (project.extensions.getByName("smcmtk") as SmcmtkProjectExtension).mcProps.get(),
			"mappings" to configurations.findByName("mappings")?.dependencies?.map { "${it.group}:${it.name}:${it.version}" },
			"mod configurations" to configurations.filter { it.name.matches(Regex("mod[A-Z].*")) }
				.associate { mod -> mod.name to configurations.filter { mod in it.extendsFrom }.map { it.name } },
			"namedElements extends" to configurations.findByName("namedElements")?.extendsFrom?.map { it.name },
			"access widener" to accessWidener?.useLines { it.first() },
			"loom.accessWidenerPath" to accessWidener,
			"build/resources/main/fabric.mod.json" to project.layout.buildDirectory.file("resources/main/fabric.mod.json").get().asFile.readText(),
		)
	}

	companion object {
		/**
		 * Holds the same id that the settings plugin declares at the toolkit's manifest version.
		 */
		const val PROJECT_PLUGIN_ID = "de.zenderen.minecraft-modding-toolkit.project-plugin"
	}
}

fun main(args: Array<String>) {
	// Gradle leaves a non-daemon thread behind, so the run ends itself.
	exitProcess(try {
		// The first argument is the workspace directory. Without one, the workspace directory
		// relative to the working directory is used.
		val host = ExampleHost(File(args.getOrElse(0) { "workspace" }))
		host.evaluateSettings()
		host.evaluateProject()
		// Must run before report, which reads the fabric.mod.json this task writes.
		host.runTask("processResources")
		host.report().forEach { (name, value) -> println("$name: $value") }
		0
	} catch (e: Exception) {
		System.err.println(e)
		// Prints each nested cause on its own line, then exits with status 1.
		generateSequence(e.cause) { it.cause }.forEach { System.err.println("Caused by: $it") }
		1
	})
}
