/*
 * Empty FileProvider subclass that inherits all content URI file sharing behavior unchanged.
 */
package com.talnotro.kulhydrat.providers

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
