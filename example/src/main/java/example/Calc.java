/*
 * Three services on the remote component base class. Add sums its inputs and counts its calls in
 * the session context, List sends the requested number of result rows one at a time, and Check
 * accepts only codes made of digits and otherwise replies with an error.
 */
package example;

import com.draleza.remote.TCAMap;
import com.draleza.remote.TCARemoteComponent;

/**
 * An example remote component: services Add, List and Check. The context field "calls" counts
 * the calls of one client session.
 */
public class Calc extends TCARemoteComponent {

    public void executeAdd() {
        // The context read, increment and read-back happen between lock and unlock, and the
        // finally block releases the lock even when a step throws.
        lock();
        try {
            TCAMap in = getInputs(), out = getOutputs(), context = getContext();
            context.putInt("calls", context.getInt("calls") + 1);
            out.putInt("sum", in.getInt("a") + in.getInt("b"));
            out.putInt("calls", context.getInt("calls"));
        } finally {
            unlock();
        }
    }

    public void executeList() {
        TCAMap rows = getResults();
        // The count is read again on each pass, and each sendResults sends the row as just filled.
        // A count of 0 or less sends no rows.
        for (int n = 1; n <= getInputs().getInt("count"); n++) {
            rows.putInt("n", n);
            rows.putString("text", "row number " + n + " of the example list");
            sendResults();
        }
    }

    public void executeCheck() {
        String code = getInputs().getString("code");
        // The pattern needs at least one digit, so an empty code also takes the error branch.
        if (!code.matches("\\d+"))
            sendError("Bad code: " + code);
        else
            getOutputs().putBoolean("ok", true);
    }
}
