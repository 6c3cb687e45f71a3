/*
 * Declares one empty final class with no fields or methods.
 */
package com.altalin;

public final class AltaLinApplication_ComponentTreeDeps {
}
