/*
 * Stand-in for the TCS server (not the real one): a service from its settings. The descriptor is
 * the one the client reads, "x;N;name;type;prec;scale;usage...;-;M;name;type;prec;scale...",
 * and the input, output and result maps for the component server are made from it.
 */
package tcsstub;

import java.util.ArrayList;
import java.util.List;

class Svc {
    final String name, component, descriptor, inMap, outMap, rsetMap;
    final int inputs, outputs, columns;

    Svc(String name, String setting) {
        this.name = name;
        int comma = setting.indexOf(',');
        component = setting.substring(0, comma).trim();
        descriptor = setting.substring(comma + 1).trim();
        List<String> t = new ArrayList<>();
        for (String s : descriptor.split(";"))
            if (!s.isEmpty())
                t.add(s);
        StringBuilder in = new StringBuilder(), out = new StringBuilder(), rset = new StringBuilder();
        int n = Integer.parseInt(t.get(1)), nin = 0, nout = 0, i = 2;
        for (int p = 0; p < n; p++, i += 5) {
            String item = ";" + String.join(";", t.subList(i, i + 4));
            int usage = Integer.parseInt(t.get(i + 4));
            if (usage == 1 || usage == 3) {
                in.append(item);
                nin++;
            }
            if (usage == 2 || usage == 3) {
                out.append(item);
                nout++;
            }
        }
        int m = ++i < t.size() ? Integer.parseInt(t.get(i++)) : 0;
        for (int c = 0; c < m; c++, i += 4)
            rset.append(";").append(String.join(";", t.subList(i, i + 4)));
        inputs = nin;
        outputs = nout;
        columns = m;
        inMap = nin + in.toString();
        outMap = nout + out.toString();
        rsetMap = m + rset.toString();
    }
}
