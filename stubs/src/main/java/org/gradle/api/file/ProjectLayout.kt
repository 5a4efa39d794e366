// Stand-in for Gradle's ProjectLayout as of Gradle 8.13: the members of Gradle 8.11.1, the newest
// Gradle served here, plus getSettingsDirectory(). It shadows Gradle's own interface, so it comes
// before gradle-api on every classpath that compiles or runs the project plugin.
package org.gradle.api.file

import org.gradle.api.provider.Provider
import java.io.File

interface ProjectLayout {
	val projectDirectory: Directory

	val buildDirectory: DirectoryProperty

	fun file(file: Provider<File>): Provider<RegularFile>

	fun dir(file: Provider<File>): Provider<Directory>

	fun files(vararg paths: Any): FileCollection

	/**
	 * The nearest directory, from the project directory upward, that holds a settings script,
	 * else the project directory.
	 */
	val settingsDirectory: Directory
		get() {
			val projectDir = projectDirectory.asFile
			val settingsDir = generateSequence(projectDir) { it.parentFile }.firstOrNull { dir ->
				listOf("settings.gradle", "settings.gradle.kts").any { dir.resolve(it).isFile }
			}
			return projectDirectory.dir((settingsDir ?: projectDir).absolutePath)
		}
}
