package app.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

public class HybridDns implements Dns {

    /**
     * Returns system addresses first, then one fixed address; an unresolvable host yields only the
     * fixed address.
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
            InetAddress address = InetAddress.getByName("203.0.113.10");
            result.add(address);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return result;
    }
}
