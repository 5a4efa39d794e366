/*
 * Holds two version strings as abstract Gradle Property values, which a Gradle-generated subclass
 * must supply.
 */
package de.zenderen.minecraft_modding_toolkit.gradle.settings_plugin

import org.gradle.api.provider.Property

abstract class SmcmtkSettingsExtension {
    abstract val fabricLoomVersion: Property<String>
    abstract val jcyoVersion: Property<String>
}
