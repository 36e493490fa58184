/*
 * Categories that keep WppResultEnum's overlapping numeric result ids apart.
 */
package com.cyroren.withbaby.common.enums;

public enum WppResultTypeEnum {
    wifi, ws_assoc, others;
}
