package com.telvitec.coupler.execution.utils;

/**
 * Imported by every masking script (FlowLogger's default imports), so that a script compiles.
 * Nothing in the library calls a member of it.
 */
public class HelperMethods {
}
