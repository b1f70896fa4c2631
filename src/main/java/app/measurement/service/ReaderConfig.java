package app.measurement.service;

/** Shared service settings held in CommonUtils.sharedService; nothing reads them yet. */
public final class ReaderConfig {
}
