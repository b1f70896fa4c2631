/*
 * Common type for print jobs; getType tells which format a job holds.
 */
package printer.core.data;

import printer.core.format.PrintFormat;

public interface PrintData {
    PrintFormat getType();
}
