/*
 * A row map whose endPhase2 returns this same instance, not a replacement.
 */
package com.welredex.ultralitej16.implementation;

final class LazyLoadRowMap extends RowMap {
    RowMap endPhase2() {
        return this;
    }
}
