package net.ralsania.datatable.provider;

/**
 * Hears the progress of a load.
 */
@FunctionalInterface
public interface ILoadingProgressListener {

    void progressUpdate(LoadingProgressEvent aEvent);
}
