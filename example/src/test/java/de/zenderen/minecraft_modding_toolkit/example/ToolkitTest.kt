/*
 * Each test copies the shipped workspace into a temporary directory under target, evaluates
 * settings and project through ExampleHost, and checks what the two plugins did. With PER_CLASS,
 * the lazy remap and plain hosts are built once and shared by all tests. Tests that change them,
 * by adding a resource directory, calling createModConfigurations or useAccessWidener, or running
 * processResources, leave those changes for the tests that follow.
 */
package de.zenderen.minecraft_modding_toolkit.example

import de.zenderen.minecraft_modding_toolkit.gradle.project_plugin.SmcmtkProjectExtension
import de.zenderen.minecraft_modding_toolkit.gradle.project_plugin.filter.JsonMergeFilterReader
import net.fabricmc.loom.api.LoomGradleExtensionAPI
import org.gradle.api.artifacts.VersionCatalogsExtension
import org.gradle.api.tasks.SourceSetContainer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.io.StringReader
import java.nio.file.Files

/** Each job through the example's host part, on copies of the shipped workspace. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ToolkitTest {
	private fun host(setup: (File) -> Unit = {}): ExampleHost {
		// Files.createTempDirectory needs target to exist relative to the working directory. Each
		// call gives a fresh directory.
		val dir = Files.createTempDirectory(File("target").toPath(), "workspace").toFile()
		File("workspace").copyRecursively(dir)
		// Drops any copied build output and Gradle user home, so every host starts as a first
		// build.
		dir.resolve("build").deleteRecursively()
		// The header is set to "v1 official" before the plugins run. Later checks can then see the
		// remap host rewrite it to "v1 named" while the plain host leaves it alone.
		dir.edit("src/main/resources/example.accesswidener") { it.replace("v2 named", "v1 official") }
		// setup sees the copied, edited workspace before settings are evaluated.
		setup(dir)
		return ExampleHost(dir).apply { evaluateSettings(); evaluateProject() }
	}

	private fun File.edit(path: String, change: (String) -> String) = resolve(path).run { writeText(change(readText())) }

	/**
	 * Only this host runs processResources while it is built. The fabric.mod.json test depends on
	 * that.
	 */
	private val remap by lazy { host().apply { runTask("processResources") } }
	/**
	 * Replaces every "remap" in the Minecraft version's properties, turning fabric.loom=remap into
	 * fabric.loom=plain.
	 */
	private val plain by lazy { host { it.edit("gradle/mc-1.21.1/gradle.properties") { p -> p.replace("remap", "plain") } } }

	private fun ExampleHost.smcmtk() = project.extensions.getByType(SmcmtkProjectExtension::class.java)
	private fun ExampleHost.sourceSet(name: String) = project.extensions.getByType(SourceSetContainer::class.java).getByName(name)
	private fun ExampleHost.configuration(name: String) = project.configurations.getByName(name)
	private fun ExampleHost.accessWidener() = dir.resolve("src/main/resources/example.accesswidener").readLines().first()
	/**
	 * Each layered mappings dependency carries its layer names, joined with "+", in its version.
	 */
	private fun ExampleHost.mappings() = configuration("mappings").dependencies.map { it.version }

	@Test
	fun `settings plugin declares the plugins and the catalog`() {
		// The toolkit.version system property has to be set by the build that runs the tests.
		assertEquals(System.getProperty("toolkit.version"), remap.pluginVersion(ExampleHost.PROJECT_PLUGIN_ID))
		assertEquals("1.9.2", remap.pluginVersion("net.fabricmc.fabric-loom-remap"))
		assertNull(remap.pluginVersion("net.fabricmc.fabric-loom"))
		assertEquals(setOf("mcLibs"), remap.project.extensions.getByType(VersionCatalogsExtension::class.java).catalogNames)
		// Loom's extra properties are set only for plain Loom, so none appear here.
		assertTrue(remap.project.extensions.extraProperties.properties.keys.none { it.startsWith("fabric.loom.") })
	}

	@Test
	fun `plain Loom is declared and turns off obfuscation and remapping in projects`() {
		assertEquals("1.9.2", plain.pluginVersion("net.fabricmc.fabric-loom"))
		assertNull(plain.pluginVersion("net.fabricmc.fabric-loom-remap"))
		val extra = plain.project.extensions.extraProperties
		assertEquals(listOf("true", "true"), listOf(extra["fabric.loom.disableObfuscation"], extra["fabric.loom.dontRemap"]))
	}

	@Test
	fun `without fabric loom no Loom plugin is declared`() {
		// Removes the fabric.loom key entirely. The settings plugin then chooses no Loom module.
		val host = host { it.edit("gradle/mc-1.21.1/gradle.properties") { p -> p.replace("fabric.loom=remap", "") } }
		assertNull(host.pluginVersion("net.fabricmc.fabric-loom-remap"))
		assertNull(host.pluginVersion("net.fabricmc.fabric-loom"))
	}

	@Test
	fun `a missing descriptor stops the settings`() {
		// Emptying the root gradle.properties removes minecraft.version.descriptor. The plugin's
		// error may come wrapped, so the whole cause chain is searched.
		val error = assertThrows<Exception> { host { it.edit("gradle.properties") { "" } } }
		assertTrue(generateSequence<Throwable>(error) { it.cause }.any { it.message == "Missing minecraft.version.descriptor in gradle.properties" })
	}

	@Test
	fun `mcProps holds the Minecraft version's properties`() {
		assertEquals(mapOf("fabric.loom" to "remap", "minecraft" to "1.21.1"), remap.smcmtk().mcProps.get())
	}

	@Test
	fun `useMojangMappings layers Parchment from the catalog over Mojang's`() {
		// The Parchment layer comes from the mcLibs catalog, and its artifact type appears as the
		// "@zip" suffix.
		assertEquals(listOf("official-mojang+parchment-org.parchmentmc.data:parchment-1.21.1:2024.11.17@zip"), remap.mappings())
		// An empty catalog file leaves no Parchment entry, so only the Mojang layer is left.
		val noParchment = host { it.edit("gradle/mc-1.21.1/libs.versions.toml") { "" } }
		assertEquals(listOf("official-mojang"), noParchment.mappings())
	}

	@Test
	fun `plain Loom keeps duplicate access wideners and lets namedElements extend apiElements`() {
		// A second resource directory holds a file with the same name as main's, so
		// processResources meets a duplicate.
		val extra = plain.dir.resolve("extra").apply { mkdirs() }
		extra.resolve("example.accesswidener").writeText("accessWidener v2 official\n")
		plain.sourceSet("main").resources.srcDir(extra)
		plain.runTask("processResources")
		// both copies are kept, the later one last
		assertEquals("accessWidener v2 official\n", plain.dir.resolve("build/resources/main/example.accesswidener").readText())
		assertEquals(listOf("apiElements"), plain.configuration("namedElements").extendsFrom.map { it.name })
	}

	@Test
	fun `createModConfigurations makes test configurations extend mod ones`() {
		for (host in listOf(remap, plain)) {
			assertTrue(host.configuration("modTestImplementation") in host.configuration("testImplementation").extendsFrom)
		}
		// The plain host has no modTestApi configuration.
		assertNull(plain.project.configurations.findByName("modTestApi"))
		// This changes the shared remap host. A later call for the main source set still leaves
		// modImplementation absent.
		remap.smcmtk().createModConfigurations(listOf(remap.sourceSet("main")))
		assertNull(remap.project.configurations.findByName("modImplementation"))
	}

	@Test
	fun `useAccessWidener rewrites the header for the Loom plugin and sets the path`() {
		assertEquals("accessWidener v1 named", remap.accessWidener())
		assertEquals("accessWidener v1 official", plain.accessWidener())
		val loom = remap.project.extensions.getByType(LoomGradleExtensionAPI::class.java)
		// Passes a file that does not exist. accessWidenerPath must stay on the workspace's own
		// access widener.
		remap.smcmtk().useAccessWidener(remap.project.layout.projectDirectory.file("missing.accesswidener"))
		assertEquals(remap.dir.resolve("src/main/resources/example.accesswidener"), loom.accessWidenerPath.get().asFile)
	}

	@Test
	fun `processResources merges into fabric mod json`() {
		val json = remap.project.layout.buildDirectory.file("resources/main/fabric.mod.json").get().asFile.readText()
		assertTrue("\"schemaVersion\": 1," in json && "\"minecraft\": \"1.21.1\"" in json, json)
		// "toolkit" follows "someone", so the merged list is appended after the existing authors.
		assertTrue(Regex("\"someone\",\\s*\"toolkit\"").containsMatchIn(json), json)
	}

	@Test
	fun `merge rules`() {
		// Nested maps merge key by key, and lists concatenate, so c becomes [1, 2]. Scalars are
		// replaced, so d changes from 2 to "y". Keys the merge does not name, e and f, are kept.
		// In this GSON's output, integers come back as Long and 1.5 as a Double.
		val reader = JsonMergeFilterReader(StringReader("""{"a": {"b": 1, "c": [1]}, "d": 2, "e": 1.5, "f": "x"}"""))
		reader.merge = mutableMapOf("a" to mapOf("c" to listOf(2), "g" to true), "d" to "y")
		assertEquals(
			mapOf("a" to mapOf("b" to 1L, "c" to listOf(1L, 2L), "g" to true), "d" to "y", "e" to 1.5, "f" to "x"),
			JsonMergeFilterReader.GSON.fromJson(reader.readText(), Map::class.java)
		)
	}
}
