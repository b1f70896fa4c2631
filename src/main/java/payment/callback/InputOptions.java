/*
 * Empty interface that groups two DialogChoice types: ListInput holds a list of items, and
 * CancelInput holds a label and has a shared CANCEL instance.
 */
package payment.callback;

import java.util.List;

public interface InputOptions {

    class ListInput implements DialogCallback.DialogChoice {

        public List<String> items;

        public ListInput(List<String> items) {
            this.items = items;
        }
    }

    class CancelInput implements DialogCallback.DialogChoice {

        public static final CancelInput CANCEL = new CancelInput("CANCEL");

        public String label;

        public CancelInput(String label) {
            this.label = label;
        }
    }

}
