package com.vmware.vcenter.certificate_authority;

/**
 * Types of the certificate service.
 */
public class CertificateTypes {
    /**
     * Input of gen_cert: the certificate's subject and names, its validity in years and its key
     * size in bits.
     */
    public static class Spec {
        private String commonName;
        private String hostname;
        private String ipAddress;
        private String organization;
        private String organizationUnit;
        private String locality;
        private String stateOrProvince;
        private String country;
        private String emailAddress;
        private Long validity;
        private Long keySize;

        public String getCommonName() {
            return commonName;
        }

        public void setCommonName(String commonName) {
            this.commonName = commonName;
        }

        public String getHostname() {
            return hostname;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public void setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        public String getOrganization() {
            return organization;
        }

        public void setOrganization(String organization) {
            this.organization = organization;
        }

        public String getOrganizationUnit() {
            return organizationUnit;
        }

        public void setOrganizationUnit(String organizationUnit) {
            this.organizationUnit = organizationUnit;
        }

        public String getLocality() {
            return locality;
        }

        public void setLocality(String locality) {
            this.locality = locality;
        }

        public String getStateOrProvince() {
            return stateOrProvince;
        }

        public void setStateOrProvince(String stateOrProvince) {
            this.stateOrProvince = stateOrProvince;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public void setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
        }

        public Long getValidity() {
            return validity;
        }

        public void setValidity(Long validity) {
            this.validity = validity;
        }

        public Long getKeySize() {
            return keySize;
        }

        public void setKeySize(Long keySize) {
            this.keySize = keySize;
        }
    }
}
