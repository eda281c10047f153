/*
 * Defines the unit of work the task pool runs; execute only calls executeConnection, so an
 * implementer that overrides execute replaces that call.
 */
package com.norbelia.android.player.service.task;

/**
 * Work that a TaskThread runs. executeConnection and execute are one operation: implementers
 * write executeConnection, the pool calls execute.
 */
public interface NetworkTask {
    void executeConnection();

    default void execute() throws InterruptedException {
        executeConnection();
    }
}
