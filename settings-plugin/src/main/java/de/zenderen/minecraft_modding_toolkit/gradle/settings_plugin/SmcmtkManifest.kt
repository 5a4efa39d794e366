/*
 * Reports the plugin version taken from the Implementation-Version entry of its JAR manifest.
 */
package de.zenderen.minecraft_modding_toolkit.gradle.settings_plugin

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class SmcmtkManifest private constructor(val version: String) {
    companion object {
        fun resolve(): SmcmtkManifest {
            // Yields "0.0.0" when the package carries no implementation version.
            return SmcmtkManifest(javaClass.`package`.implementationVersion ?: "0.0.0")
        }
    }
}
