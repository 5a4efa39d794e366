/*
 * Wraps Fabric Loom's Gradle extension and plugin classes so callers can check for, or react to,
 * the plain (non-remapping) and remapping Loom plugins. It also configures Mojang mappings, remap
 * configurations and the access widener path through the extension. The extension supplier is
 * called only when `loom` is first used.
 */
package de.zenderen.minecraft_modding_toolkit.gradle.project_plugin

import net.fabricmc.loom.LoomNoRemapGradlePlugin
import net.fabricmc.loom.LoomRemapGradlePlugin
import net.fabricmc.loom.api.LoomGradleExtensionAPI
import org.gradle.api.Project
import org.gradle.api.artifacts.MinimalExternalModuleDependency
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.SourceSet
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class SmcmtkLoomProxy(val project: Project, loomGradleExtensionApi: () -> Any?) {
	/**
	 * Resolved once, on first access. A null supplier result throws IllegalStateException, and a
	 * non-null value of another type fails the cast.
	 */
	val loom by lazy {
		loomGradleExtensionApi() as LoomGradleExtensionAPI?
			?: throw IllegalStateException("SMCMTK tried to access Loom extension but it was not present")
	}

	fun hasPlainPlugin(): Boolean = project.plugins.hasPlugin(LoomNoRemapGradlePlugin::class.java)

	/**
	 * Gradle's withType with an action runs for plugins already applied and for any applied later,
	 * so the callback order does not depend on plugin order.
	 */
	fun onPlainPlugin(action: () -> Unit) {
		project.plugins.withType(LoomNoRemapGradlePlugin::class.java) { action() }
	}

	fun hasRemapPlugin(): Boolean = project.plugins.hasPlugin(LoomRemapGradlePlugin::class.java)

	fun onRemapPlugin(action: () -> Unit) {
		project.plugins.withType(LoomRemapGradlePlugin::class.java) { action() }
	}

	/**
	 * @return if it is likely that Loom's plain plugin is not properly handled
	 */
	fun isLoomPlainDetectionIssue(): Boolean =
		!project.plugins.hasPlugin("net.fabricmc.fabric-loom") && hasPlainPlugin()

	/**
	 * With no parchment provider, plain official Mojang mappings are added. Otherwise they are
	 * layered with the parchment dependency, requested as its zip artifact.
	 */
	fun configureOfficialMojangMappings(parchment: Provider<MinimalExternalModuleDependency>?) {
		if (parchment == null) {
			project.dependencies.add("mappings", loom.officialMojangMappings())
		} else {
			project.dependencies.add("mappings", loom.layered { layerAction ->
				layerAction.officialMojangMappings()
				layerAction.parchment(project.dependencies.variantOf(parchment) { it.artifactType("zip") })
			})
		}
	}

	fun createRemapConfiguration(sourceSet: SourceSet) {
		loom.createRemapConfigurations(sourceSet)
	}

	fun setAccessWidenerPath(file: RegularFile) {
		loom.accessWidenerPath.set(file)
	}
}
