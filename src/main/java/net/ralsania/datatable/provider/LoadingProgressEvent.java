package net.ralsania.datatable.provider;

import lombok.Value;

/**
 * Progress of a load: current of total, and a sub step (subTotal -1 when unknown).
 */
@Value
public class LoadingProgressEvent {

    public enum EventType {
        ROW_LOADED
    }

    EventType type;
    long current;
    long total;
    long subCurrent;
    long subTotal;
}
