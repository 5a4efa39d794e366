// Stand-in for Fabric Loom's loom extension, which no registry reached here serves: only the
// members that the toolkit calls. A mappings dependency names the layers it was built from.
package net.fabricmc.loom.api

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.ExternalModuleDependency
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.SourceSet

class LoomGradleExtensionAPI(private val project: Project) {
	val accessWidenerPath: RegularFileProperty = project.objects.fileProperty()

	fun officialMojangMappings(): Dependency = layered { it.officialMojangMappings() }

	fun layered(action: Action<LayeredMappingSpecBuilder>): Dependency {
		val layers = LayeredMappingSpecBuilder(project).also { action.execute(it) }.layers
		return project.dependencies.create(
			mapOf("group" to "net.fabricmc.loom.mappings", "name" to "layered", "version" to layers.joinToString("+"))
		)
	}

	/** Each existing base configuration of the source set extends a new `mod`-prefixed one. */
	fun createRemapConfigurations(sourceSet: SourceSet) {
		sourceSet.run {
			listOf(apiConfigurationName, implementationConfigurationName, compileOnlyConfigurationName, runtimeOnlyConfigurationName)
		}.forEach { name ->
			project.configurations.findByName(name)?.extendsFrom(
				project.configurations.maybeCreate("mod" + name.replaceFirstChar { it.uppercaseChar() })
			)
		}
	}
}

class LayeredMappingSpecBuilder(private val project: Project) {
	val layers = mutableListOf<String>()

	fun officialMojangMappings() {
		layers += "official-mojang"
	}

	/** Takes any dependency notation, a provider of one too, with its artifact type, e.g. `@zip`. */
	fun parchment(notation: Any) {
		val dependency = project.dependencies.create(if (notation is Provider<*>) notation.get() else notation) as ExternalModuleDependency
		layers += "parchment-${dependency.group}:${dependency.name}:${dependency.version}" +
			dependency.artifacts.joinToString("") { "@" + it.type }
	}
}
