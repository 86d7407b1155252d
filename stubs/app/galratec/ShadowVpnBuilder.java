/*
 * Stand-in (test class path only): the tun device. Robolectric has no back end for
 * VpnService.Builder (establish() returns null, addAllowedApplication throws an NPE, addAddress(String,
 * int) throws NoSuchMethodError), so this shadow records what GalratecVpnService asks for
 * (addresses, routes, DNS, allowed and disallowed apps, underlying networks, session, MTU, blocking)
 * with Android's own checks, and establish() hands back a ParcelFileDescriptor on a temp file.
 * ShadowVpnBuilder.last() is the last established configuration. Registered in robolectric.properties.
 */
package app.galratec;

import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.Network;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * One established interface: addresses and routes as "address/prefix", excluded routes likewise,
     * packages in call order; underlyingNetworks is null when the service never set them (system
     * default) and empty when it set none.
     */
    public record Config(List<String> addresses, List<String> routes, List<String> excludedRoutes,
                         List<String> dnsServers, List<String> searchDomains,
                         List<String> allowedApps, List<String> disallowedApps,
                         List<Network> underlyingNetworks, String session, int mtu, boolean blocking,
                         boolean metered, boolean allowBypass, ParcelFileDescriptor descriptor) { }

    private static final List<Config> ESTABLISHED = Collections.synchronizedList(new ArrayList<>());

    /** The last established configuration, or null when establish() was never called. */
    public static Config last() {
        synchronized (ESTABLISHED) { return ESTABLISHED.isEmpty() ? null : ESTABLISHED.get(ESTABLISHED.size() - 1); }
    }

    /** Every configuration established since the last reset, oldest first. */
    public static List<Config> all() {
        synchronized (ESTABLISHED) { return new ArrayList<>(ESTABLISHED); }
    }

    /** Forgets the established configurations (static state outlives a test: call it in @After). */
    public static void reset() {
        ESTABLISHED.clear();
    }

    @RealObject private VpnService.Builder real;

    private final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(), excluded = new ArrayList<>(),
        dns = new ArrayList<>(), domains = new ArrayList<>(), allowed = new ArrayList<>(), disallowed = new ArrayList<>();
    private List<Network> underlying;
    private String session;
    private int mtu = 1500;
    private boolean blocking, metered = true, bypass;

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        check(address, prefixLength);
        if (address.isAnyLocalAddress()) throw new IllegalArgumentException("Bad address");
        addresses.add(address.getHostAddress() + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        check(address, prefixLength);
        byte[] b = address.getAddress();
        for (int bit = prefixLength; bit < b.length * 8; bit++)
            if ((b[bit / 8] & (0x80 >> (bit % 8))) != 0) throw new IllegalArgumentException("Bad address");
        routes.add(address.getHostAddress() + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(IpPrefix prefix) {
        return addRoute(prefix.getAddress(), prefix.getPrefixLength());
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        excluded.add(prefix.getAddress().getHostAddress() + "/" + prefix.getPrefixLength());
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        if (address.isLoopbackAddress() || address.isAnyLocalAddress()) throw new IllegalArgumentException("Bad address");
        dns.add(address.getHostAddress());
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return addDnsServer(numeric(address));
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        domains.add(domain);
        return real;
    }

    /** As on Android: the package must be installed, and allowed and disallowed lists don't mix. */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!disallowed.isEmpty()) throw new UnsupportedOperationException("addDisallowedApplication already called");
        verifyApp(packageName);
        allowed.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!allowed.isEmpty()) throw new UnsupportedOperationException("addAllowedApplication already called");
        verifyApp(packageName);
        disallowed.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder setUnderlyingNetworks(Network[] networks) {
        underlying = networks == null ? null : new ArrayList<>(Arrays.asList(networks));
        return real;
    }

    @Implementation
    protected VpnService.Builder setSession(String name) {
        session = name;
        return real;
    }

    @Implementation
    protected VpnService.Builder setMtu(int value) {
        if (value <= 0) throw new IllegalArgumentException("Bad mtu");
        mtu = value;
        return real;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean value) {
        blocking = value;
        return real;
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean value) {
        metered = value;
        return real;
    }

    @Implementation
    protected VpnService.Builder allowBypass() {
        bypass = true;
        return real;
    }

    @Implementation
    protected VpnService.Builder allowFamily(int family) {
        return real;
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        return real;
    }

    @Implementation
    protected VpnService.Builder setHttpProxy(ProxyInfo proxy) {
        return real;
    }

    /** A read-write descriptor on a fresh temp file standing for the tun device. */
    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File dev = File.createTempFile("galratec-tun", ".dev");
            dev.deleteOnExit();
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(dev, ParcelFileDescriptor.MODE_READ_WRITE);
            ESTABLISHED.add(new Config(List.copyOf(addresses), List.copyOf(routes), List.copyOf(excluded),
                List.copyOf(dns), List.copyOf(domains), List.copyOf(allowed), List.copyOf(disallowed),
                underlying == null ? null : List.copyOf(underlying), session, mtu, blocking, metered, bypass, pfd));
            return pfd;
        } catch (IOException e) {
            throw new IllegalStateException("No stand-in tun device: " + e.getMessage(), e);
        }
    }

    private static void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
    }

    /** Like InetAddress.parseNumericAddress: literal IPv4/IPv6 only, never a name lookup. */
    private static InetAddress numeric(String address) {
        if (address == null || address.isEmpty()
            || !(address.matches("[0-9.]+") || (address.contains(":") && address.matches("[0-9A-Fa-f:.%\\w\\[\\]]+"))))
            throw new IllegalArgumentException("Not a numeric address: " + address);
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }

    private static void check(InetAddress address, int prefixLength) {
        if (address.isLoopbackAddress()) throw new IllegalArgumentException("Bad address");
        int max = address instanceof Inet4Address ? 32 : 128;
        if (prefixLength < 0 || prefixLength > max) throw new IllegalArgumentException("Bad prefixLength");
    }
}
