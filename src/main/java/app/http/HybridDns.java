package app.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

public class HybridDns implements Dns {

    /**
     * Returns system addresses first, then the fallback address (system property
     * app.http.fallbackAddress, 203.0.113.10 by default); an unresolvable host yields only the
     * fallback address.
     */
    @Override
    public List<InetAddress> lookup(String host) {
        List<InetAddress> result = new ArrayList<>();

        List<InetAddress> list = null;
        try {
            list = Dns.SYSTEM.lookup(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        if(list != null && list.size() > 0)
            result.addAll(list);

        try {
            InetAddress address = InetAddress.getByName(System.getProperty("app.http.fallbackAddress", "203.0.113.10"));
            result.add(address);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return result;
    }
}
