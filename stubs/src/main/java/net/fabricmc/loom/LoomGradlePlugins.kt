// Stand-in for Fabric Loom's two Gradle plugins, which no registry reached here serves. Either one
// gives a project what the toolkit uses: the java-library plugin, a mappings configuration and the
// loom extension.
package net.fabricmc.loom

import net.fabricmc.loom.api.LoomGradleExtensionAPI
import org.gradle.api.Plugin
import org.gradle.api.Project

abstract class LoomGradlePlugin : Plugin<Project> {
	override fun apply(project: Project) {
		project.plugins.apply("java-library")
		project.configurations.maybeCreate("mappings")
		project.extensions.add("loom", LoomGradleExtensionAPI(project))
	}
}

/** Plugin id net.fabricmc.fabric-loom */
open class LoomNoRemapGradlePlugin : LoomGradlePlugin()

/** Plugin id net.fabricmc.fabric-loom-remap */
open class LoomRemapGradlePlugin : LoomGradlePlugin()
