/*
 * Link in a chain of steps that each handle an ad state and may forward it.
 */
package jp.lorlevik.fluctsdk.core;

import androidx.annotation.Nullable;

abstract class ChainStep {
    @Nullable
    protected ChainStep next;

    void setNext(ChainStep next) {
        this.next = next;
    }

    abstract void handle(VastVideoLoader.AdState state);
}
