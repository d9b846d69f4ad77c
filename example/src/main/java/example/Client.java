/*
 * Runs the example services from the command line. It connects, lists the services and calls Add
 * with one input set by name and one by index. It reads every List row with fetch, then runs Add
 * asynchronously and polls until it ends. Last it writes the application out, reads it back and
 * calls Add on the restored object before disconnecting.
 */
package example;

import com.draleza.cfa.GenericApplication;
import com.draleza.cfa.GenericService;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The example client: java example.Client [host [port]], against the TCS server stand-in.
 */
public class Client {
    public static void main(String[] args) throws Exception {
        GenericApplication app = new GenericApplication();
        // With no arguments it connects to localhost on port 7000, and a second argument must
        // parse as an int.
        app.connect(args.length > 0 ? args[0] : "localhost", args.length > 1 ? Integer.parseInt(args[1]) : 7000);
        System.out.println("Services: " + String.join(", ", app.getServiceNames()));

        GenericService add = app.getService("Add");
        add.setInParam("a", 2);
        // Index 1 is the second input, b, so Add gets 2 + 3.
        add.setInParam(1, 3);
        add.execute();
        System.out.println("Add: sum=" + add.getOutParam("sum") + " calls=" + add.getOutParam("calls"));

        GenericService list = app.getService("List");
        list.setInParam("count", 100);
        list.execute();
        // fetch moves to the next row and returns false once the rows run out.
        while (list.fetch())
            System.out.println("List: " + list.getRsetParam("n") + " " + list.getRsetParam("text"));

        add.executeAsync();
        // poll returns true while the asynchronous call is still running, so the loop sleeps 10 ms
        // between checks.
        while (add.poll())
            Thread.sleep(10);
        System.out.println("Add, asynchronous: sum=" + add.getOutParam("sum") + " calls=" + add.getOutParam("calls"));

        // Writing the application detaches it; reading it back connects again to the same session.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        new ObjectOutputStream(saved).writeObject(app);
        app = (GenericApplication) new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray())).readObject();
        add = app.getService("Add");
        add.setInParam("a", 1);
        add.setInParam("b", 1);
        add.execute();
        System.out.println("Add, after restore: sum=" + add.getOutParam("sum") + " calls=" + add.getOutParam("calls"));

        app.disconnect();
    }
}
