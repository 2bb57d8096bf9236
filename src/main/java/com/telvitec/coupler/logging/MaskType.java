/*
 * Two states telling whether a logged value is masked or unmasked.
 */
package com.telvitec.coupler.logging;

public enum MaskType {
    UNMASKED,
    MASKED
}
