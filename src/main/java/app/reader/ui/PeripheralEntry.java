/*
 * Holds one row of PeripheralSelectionAdapter: kind 0 shows a reader by its model, and kind 1
 * shows a printer with its detail line.
 */
package app.reader.ui;

import app.roam.types.PrinterManufacturer;
import app.roam.types.ReaderModel;

public final class PeripheralEntry {

  public final int kind;
  public final ReaderModel model;
  public final PrinterManufacturer status;
  public final String name;
  public final String detail;

  public PeripheralEntry(int kind, ReaderModel model, PrinterManufacturer status, String name, String detail) {
    this.kind = kind;
    this.model = model;
    this.status = status;
    this.name = name;
    this.detail = detail;
  }

}
