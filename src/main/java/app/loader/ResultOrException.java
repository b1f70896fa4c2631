package app.loader;

/**
 * Holds either a result or an exception.
 * {@link AsyncResultLoader} uses it to deliver an exception
 * that it can't throw.
 *
 * @param <D> Desired result's data type.
 * @param <E> Type of the exception.
 */
public final class ResultOrException<D, E extends Exception> {
  /**
   * This tells which constructor was used. hasResult is true even when the given result is null.
   */
  public final boolean hasResult;
  public final D result;
  public final E exception;

  /**
   * Creates a *new* {@code ResultOrException} that has
   * an exception.
   *
   * @param exception Exception.
   */
  public ResultOrException(E exception) {
    // The exception itself may be null. hasResult still stays false.
    this.hasResult = false;
    this.result = null;
    this.exception = exception;
  }

  /**
   * Creates a *new* {@code ResultOrException} that has
   * a result.
   *
   * @param result Result.
   */
  public ResultOrException(D result) {
    this.hasResult = true;
    this.result = result;
    this.exception = null;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    sb.append("hasResult=").append(hasResult);
    // Null fields print as "null", so the string doesn't show which constructor was used unless
    // hasResult is read.
    sb.append(" result=").append(result);
    sb.append(" exception=").append(exception);
    sb.append("}");
    return sb.toString();
  }

}
