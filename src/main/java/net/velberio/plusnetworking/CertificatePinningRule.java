package net.velberio.plusnetworking;

public class CertificatePinningRule {

    final String hostname;
    final String[] pins;

    /**
     * Initializes a pinning rule
     *
     * @param hostname the hostname that the rule should be applied on
     * @param pins the certificate pins for the hostname
     */
    public CertificatePinningRule(String hostname, String... pins) {
        this.hostname = hostname;
        // The varargs array is kept as given, so a caller passing an array shares it.
        this.pins = pins;
    }

}
