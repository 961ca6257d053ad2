/*
 * Immutable outcome of an add: a success flag and an int named secondsNotToSendNewData, read
 * through public final fields, with a no-argument constructor for Jackson.
 */
package ch.jaldania.common.models.letterbox;

public class AddResult {
    public final boolean addSuccessful;
    public final int secondsNotToSendNewData;

    public AddResult(boolean addSuccessful, int secondsNotToSendNewData) {
        this.addSuccessful = addSuccessful;
        this.secondsNotToSendNewData = secondsNotToSendNewData;
    }

    /**
     * Constructor for Jackson
     */
    @Deprecated
    public AddResult() {
        // Defaults are false and 0 because final fields must be assigned in every constructor.
        addSuccessful = false;
        secondsNotToSendNewData = 0;
    }

    @Override
    public String toString() {
        return "AddResult{" +
                "addSuccessful=" + addSuccessful +
                ", secondsNotToSendNewData=" + secondsNotToSendNewData +
                '}';
    }
}
