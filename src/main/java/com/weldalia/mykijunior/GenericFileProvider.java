/*
 * Adds nothing to FileProvider; it only supplies a separate class name.
 */
package com.weldalia.mykijunior;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
