package payment.device;

/**
 * Declares no members; it serves only as a type tag.
 */
public interface ReaderHandle {

}
