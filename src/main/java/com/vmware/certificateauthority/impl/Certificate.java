/*
 * Wraps the certificate authority calls of VMCAAdapter2: signing a CSR, reading the root
 * certificate, listing, counting and checking certificates, generating key pairs, and issuing a
 * certificate from a spec. Each operation that takes a server context first calls
 * setVMCAServerContext, which rebuilds the context field from the machine account and the domain
 * controller reported by a local VmAfClient. Inputs are checked before the authority is contacted.
 * A VMCAException is logged and passed to mapVMCAException, which turns known codes into
 * InvalidArgumentException or InternalServerErrorException; other codes end in a plain Exception
 * that carries the code.
 */
package com.vmware.certificateauthority.impl;

import com.vmware.af.VmAfClient;
import com.vmware.certificate.VMCAAdapter2;
import com.vmware.certificate.VMCAException;
import com.vmware.certificate.VMCAServerContext;
import com.vmware.vcenter.certificate_authority.CertificateTypes;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Certificate {
    private final Logger _log = LoggerFactory.getLogger(Certificate.class);
    /**
     * Both of these fields are rebuilt by setVMCAServerContext at the start of each operation, not
     * kept from one call to the next.
     */
    private VmAfClient afClient;
    private VMCAServerContext context ;
    /**
     * The key-size bounds 2048 and 16384 are both inclusive, and generateKeyPair and
     * generateCertificate both check against them.
     */
    private static final Long DEFAULT_KEY_SIZE = Long.valueOf(2048);	
    private static final Long DEFAULT_MAX_KEY_SIZE = Long.valueOf(16384);
    /**
     * Counted in years: generateCertificate multiplies it by 365 to get days.
     */
    private static final Long DEFAULT_VALIDITY = 2L;
    /**
     * These four codes are the only ones mapVMCAException recognises.
     */
    private static final int ERROR_INVALID_ARGUMENT = 0x57;
    private static final int OUT_OF_MEMORY = 0x0e;
    private static final int VMCA_OUT_MEMORY_ERR = 0x11175;
    private static final int VMCA_ROOT_CA_MISSING = 0x11170;

    private void setVMCAServerContext() throws Exception {
        try {
            _log.info("Setting Server Context.");
            String upn = VMCAAdapter2.GetMachineUpn();
            // Element 0 is the user and element 1 the domain. A UPN with no '@' has no element 1,
            // so the ArrayIndexOutOfBoundsException is rewrapped by the catch below like any other
            // failure.
            String[] upnDomainComb = upn.split("@");
            String machinePassword = VMCAAdapter2.GetMachinePwd();
            afClient = new VmAfClient("localhost");
            String domainController = afClient.getDomainController();

            context = VMCAAdapter2.getServerContext(
                domainController,
                upnDomainComb[0],
                upnDomainComb[1],
                machinePassword
            );
        } catch(Exception e) {
            _log.error("Caught exception: " + e.getMessage());
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new Exception("Error Occurred while setting VMCA Server Context " + e.getMessage());
        }
    }


    private void mapVMCAException(int errCode, String errMsg)
            throws InvalidArgumentException, InternalServerErrorException, Exception {
        // Three codes become InternalServerErrorException and one becomes
        // InvalidArgumentException. For any other code the method returns normally, and every
        // caller then throws its own plain Exception with the code.
        switch (errCode) {
        case VMCA_OUT_MEMORY_ERR:
        case VMCA_ROOT_CA_MISSING:
        case OUT_OF_MEMORY:
            throw new InternalServerErrorException(errMsg);

        case ERROR_INVALID_ARGUMENT:
            throw new InvalidArgumentException(errMsg);
        default:
        }
    }

    // Checks that the input parses as at least one X.509 certificate.
    public void validateCertificateFormat(String inputcertificate) throws InvalidArgumentException, Exception {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // A null input fails on trim(). That failure, like a parse failure or an empty result,
            // is caught below, so every failure of this method surfaces as
            // InvalidArgumentException.
            InputStream stream = new ByteArrayInputStream(inputcertificate.trim().getBytes(StandardCharsets.UTF_8.name()));
            @SuppressWarnings("unchecked")
            Collection<X509Certificate> cert = (Collection<X509Certificate>) cf.generateCertificates(stream);
            if (cert.isEmpty()) {
                throw new Exception("No certificate data found");
            }
        } catch (Exception e) {
            _log.error("Caught exception: " + e.getMessage());
            throw new InvalidArgumentException("Input certificate format is invalid. "+ e.getMessage());
        }
    }
    
    /**
     * Duration is in days, 1 to 3600, and defaults to 720. The request is trimmed, and the PEM
     * markers must then be at its very start and end.
     * The argument checks' IllegalArgumentException reaches the caller unchanged; every other
     * failure is rewrapped as a plain Exception.
     */
    public String createCertificateFromCSR(String certificaterequest, Long duration) throws Exception {
        try {
            if(certificaterequest == null) {
                _log.error("Certificate Signing Request value is null. ");
                throw new IllegalArgumentException("Certificate Signing Request value is null. ");
            }
            if(certificaterequest.isEmpty()) {
                _log.error("Certificate Signing Request value is blank");
                throw new IllegalArgumentException("Certificate Signing Request value is blank");
            }
            // Trimming first means leading or trailing whitespace and newlines do not break the
            // marker check.
            certificaterequest = certificaterequest.trim();
            if(!certificaterequest.startsWith("-----BEGIN CERTIFICATE REQUEST-----") || !certificaterequest.endsWith("-----END CERTIFICATE REQUEST-----")) {
                _log.error("Invalid format of Certificate Signing Request found. ");
                throw new IllegalArgumentException("Invalid format of Certificate Signing Request found. ");
            }
            if(duration == null) {
                duration = new Long(720);
            } else if(duration > 3600 || duration < 1) {
                _log.error("Invalid duration value found.");
                throw new IllegalArgumentException("Invalid duration value found.");
            }
            setVMCAServerContext();
            Date notBefore = new Date();
            long timebefore = notBefore.getTime()/1000;
            // Worked example: the default 720 days is 720 * 24 * 3600 = 62,208,000 seconds added
            // to the current epoch second. The maximum of 3600 days gives 311,040,000, far below
            // the limit of a long.
            long timedurationinseconds = duration*24*3600;
            long timeafter = timebefore+timedurationinseconds;

            String certificate = VMCAAdapter2.VMCAGetSignedCertificateFromCSR(context, certificaterequest, timebefore, timeafter);
            _log.info("Certificate successfully generated.");
            return certificate;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            _log.error("Caught exception: " + e.getMessage());
            throw new Exception("Error occurred while creating certificate using Certificate Signing Request. " + e.getMessage());
        }
    }

    public String getVmcaRoot() throws Exception {
        try {
            setVMCAServerContext();        
            String certificate = VMCAAdapter2.GetRootCertificate(context);
            // A null or empty result is thrown inside the try, so the catch rewraps it and the
            // final message holds the "getting certificate" text twice.
            if (certificate == null) {
                _log.error("Error occurred while getting certificate. ");
                throw new Exception("Error occurred while getting certificate. ");
            } else if(certificate.isEmpty()) {
                _log.error("Error occurred while getting certificate. ");
                throw new Exception("Error occurred while getting certificate. ");
            }
            _log.info("Certificate successfully Fetched. ");
            return certificate;
        } catch (Exception e) {
            _log.error("Caught exception: " + e.getMessage());
            throw new Exception("Error occurred while getting certificate " + e.getMessage());
        }
    }

    public List<String> enumCertificates(String status) throws VMCAException, Exception {
        int certStatus;
        // A null status makes the String switch throw NullPointerException. Names match exactly
        // and are case-sensitive, and they map to the codes 0, 1, 2 and 4 passed to
        // VMCAEnumCertificates.
        switch (status) {
        case "CERTIFICATE_ACTIVE":
            certStatus = 0;
            break;

        case "CERTIFICATE_REVOKED":
            certStatus = 1;
            break;

        case "CERTIFIFCATE_EXPIRED":
            certStatus = 2;
            break;

        case "CERTIFICATE_ALL":
            certStatus = 4;
            break;
        
        // This is thrown before the try, so a bad name never contacts the authority.
        default:
            throw new InvalidArgumentException("Provided Certificate status is invalid. Valid values: [CERTIFICATE_ACTIVE, CERTIFICATE_REVOKED, CERTIFIFCATE_EXPIRED, CERTIFICATE_ALL]. ");
        }

        try {
            // Only VMCAException is caught here, so the plain Exception from setVMCAServerContext
            // passes through unchanged.
            setVMCAServerContext();
            return VMCAAdapter2.VMCAEnumCertificates(context, certStatus);
        } catch (VMCAException e) {
            int errCode = e.getErrorCode();
            String errMsg = "Failed to enum certificate. Error : " + errCode + " Message : " + e.getMessage();
            _log.error(errMsg);
            mapVMCAException(errCode, errMsg);
            throw new Exception(String.format("Internal Server Error, VMware Certificate Authority [%d]",  errCode));
        }
    }

    public int getCertificateCount(String status) throws VMCAException, InvalidArgumentException, Exception {
        int certstatus;
        // Unlike enumCertificates, this accepts only the codes 0, 1 and 4.
        switch (status) {
        case "CERTIFICATE_ACTIVE":
            certstatus = 0;
            break;

        case "CERTIFICATE_REVOKED":
            certstatus = 1;
            break;

        case "CERTIFICATE_ALL":
            certstatus = 4;
            break;
        
        default:
            throw new InvalidArgumentException("Provided Certificate status is invalid. Valid values: [CERTIFICATE_ACTIVE, CERTIFICATE_REVOKED, CERTIFICATE_ALL]. ");
        }
        try {
            setVMCAServerContext();
            return VMCAAdapter2.VMCAGetCertificateCount(context, certstatus);

        } catch (VMCAException e) {
            int errCode = e.getErrorCode();
            String errMsg = "Failed to get certificate count. Error : " + errCode + " Message : " + e.getMessage();
            _log.error(errMsg);
            mapVMCAException(errCode, errMsg);
            throw new Exception(String.format("Internal Server Error, VMware Certificate Authority [%d]",  errCode));
        }

    }

    public String getCertificateStatus(String certificate) throws VMCAException, InvalidArgumentException, InternalServerErrorException, Exception {
        int status; 
        try {
            // The format check runs before any contact with the authority. Its
            // InvalidArgumentException is not a VMCAException, so it reaches the caller unchanged.
            validateCertificateFormat(certificate);
            setVMCAServerContext();
            status = VMCAAdapter2.VMCAVerifyCertificate(context, certificate);
        } catch (VMCAException e) {
            int errCode = e.getErrorCode();
            String errMsg = "Failed to get certificate status. Error : " + errCode + " Message : " + e.getMessage();
            _log.error(errMsg);
            mapVMCAException(errCode, errMsg);
            throw new Exception(String.format("Internal Server Error, VMware Certificate Authority [%d]",  errCode));
        }
        // The catch above always throws, so status is set here. Codes 0, 1 and 2 map back to the
        // names enumCertificates accepts; any other code becomes InternalServerErrorException.
        switch (status) {
        case 0:
            return "CERTIFICATE_ACTIVE";
        case 1:
            return "CERTIFICATE_REVOKED";
        case 2:
            return "CERTIFIFCATE_EXPIRED";
        default:
            throw new InternalServerErrorException("Error occurred while getting certificate status.");
        }
    }

    public List<String> generateKeyPair(Long keySize) throws VMCAException, InvalidArgumentException, InternalServerErrorException, Exception {
        _log.info("Entering generateKeys method to generate public and private key pair ... ");
        // A missing size defaults to 2048 bits.
        if (keySize == null) {
            keySize = DEFAULT_KEY_SIZE;
        } else {
            _log.info("User provided key size: "+ keySize);
        }
        int keyLength = keySize.intValue();
        // Both bounds are inclusive: 2048 and 16384 pass, while 2047 or 16385 get
        // InvalidArgumentException. GenKeys takes no server context, so setVMCAServerContext is
        // not called here.
        if (keyLength >= DEFAULT_KEY_SIZE && keyLength <= DEFAULT_MAX_KEY_SIZE) {
            try {
                List<String> keyPair = VMCAAdapter2.GenKeys(keyLength);
                _log.info("Successfully generated key pair");
                return keyPair;
            } catch (VMCAException e) {
                int errCode = e.getErrorCode();
                String errMsg = "Failed to generate public and private key pair. Error : " + errCode + " Message : " + e.getMessage();
                _log.error(errMsg);
                mapVMCAException(errCode, errMsg);
                throw new Exception(String.format("Internal Server Error, VMware Certificate Authority [%d]",  errCode));
            }
        } else {
            _log.error("Supported Key length ranges from 2048 bits to 16384 bits. User Provided Key length is "+ Integer.toString(keyLength));
            throw new InvalidArgumentException("Key length is not valid. Supported Key length ranges from 2048 bits to 16384 bits.");
        }
    }

    public String generateCertificate(CertificateTypes.Spec spec) throws VMCAException, InvalidArgumentException, InternalServerErrorException, Exception {
        _log.info("Entering generateCertificate method to generate signed certificate from given input ..");
        // validateSpec runs first because it fills in a missing validity (2) and key size (2048).
        // Without that, unboxing getValidity and getKeySize below would throw on null.
        validateSpec(spec);
        String cName = spec.getCommonName();
        String hostname = spec.getHostname();
        String ipAddress = spec.getIpAddress();
        String organization = spec.getOrganization();
        String orgUnit = spec.getOrganizationUnit();
        String locality = spec.getLocality();
        String state = spec.getStateOrProvince();
        String country = spec.getCountry();
        String email = spec.getEmailAddress();
        long validity = spec.getValidity();
        long keySize = spec.getKeySize();
        // This check runs after the defaults are filled in, so an unset key size passes as 2048.
        if (keySize < DEFAULT_KEY_SIZE || keySize > DEFAULT_MAX_KEY_SIZE) {
            _log.error("Supported Key length ranges from 2048 bits to 16384 bits. User Provided Key length is "+ Long.toString(keySize));
            throw new InvalidArgumentException("Key length is not valid. Supported Key length ranges from 2048 bits to 16384 bits.");
        }

        _log.info("Input Spec - ");
        _log.info("key size: "+ keySize);
        _log.info("Common Name: "+ cName);
        _log.info("Organization: "+ organization);
        _log.info("Organization Unit Name: "+ orgUnit);
        _log.info("Email: "+ email);
        _log.info("Locality: "+ locality);
        _log.info("State: "+ state);
        _log.info("Country: "+ country);
        _log.info("Hostnames: "+ hostname);
        _log.info("IP Address: "+ ipAddress);
        _log.info("Validity: "+ validity);


        // This call sits outside the try, so its plain Exception reaches the caller without
        // passing through mapVMCAException.
        setVMCAServerContext();
        String certificate;
        try {
            // The range check above keeps this int cast lossless.
            String privateKey = VMCAAdapter2.GetPrivateKey((int) keySize);
            _log.info("Successfully generated private key");
            // Validity counts years of 365 days. The default of 2 gives 730 days, and 730 * 24 *
            // 3600 = 63,072,000 seconds after the current epoch second.
            Long duration = 365*validity;
            Date notBefore = new Date();
            long timebefore = notBefore.getTime()/1000;
            long timedurationinseconds = duration*24*3600;
            long timeafter = timebefore+timedurationinseconds;
            certificate = VMCAAdapter2.GenCert(context, privateKey, cName, organization, orgUnit, locality, state, country, hostname, ipAddress, email, timebefore, timeafter);
            _log.info("Successfully generated signed certificate : " + certificate);
            return certificate;
        } catch(VMCAException e) {
            int errCode = e.getErrorCode();
            String errMsg = "Failed to generate signed certificate. Error : " + errCode + " Message : " + e.getMessage();
            _log.error(errMsg);
            mapVMCAException(errCode, errMsg);
            throw new Exception(String.format("Internal Server Error, VMware Certificate Authority [%d]",  errCode));
        }
    }

    public void validateSpec(CertificateTypes.Spec spec) throws InvalidArgumentException  {
        _log.info("Validating values in given spec and populating default values for missing parameters.");
        // The names of all failing fields are gathered so that one exception reports every problem
        // at once.
        List<String> invalidInputList = new ArrayList<String>();
        if (spec == null) {
            throw new InvalidArgumentException("The provided input spec is null.");
        }
        String cName = spec.getCommonName();
        if (cName == null || StringUtils.isBlank(cName)) {
            invalidInputList.add("common_name");
        }
        String hostname = spec.getHostname();
        if (hostname == null || StringUtils.isBlank(hostname)) {
            invalidInputList.add("hostname");
        }
        String ipAddress = spec.getIpAddress();
        // ip_address is optional: null passes, but a value that is present and empty or
        // whitespace-only is rejected.
        if(ipAddress != null ){
            if(StringUtils.isBlank(ipAddress))
                invalidInputList.add("ip_address");
        }
        String organization = spec.getOrganization();
        if (organization == null || StringUtils.isBlank(organization)) {
            invalidInputList.add("organization");
        }
        String orgUnit = spec.getOrganizationUnit();
        if (orgUnit == null || StringUtils.isBlank(orgUnit)) {
            invalidInputList.add("organization_unit");
        }
        String locality = spec.getLocality();
        if (locality == null || StringUtils.isBlank(locality)) {
            invalidInputList.add("locality");
        }
        String state = spec.getStateOrProvince();
        if (state == null || StringUtils.isBlank(state)) {
            invalidInputList.add("state_or_province");
        }
        String country = spec.getCountry();
        if (country == null || StringUtils.isBlank(country)) {
            invalidInputList.add("country");
        }
        String email = spec.getEmailAddress();
        if (email == null || StringUtils.isBlank(email)) {
            invalidInputList.add("email_address");
        }
        // The defaults are written into the caller's spec before the final throw, so the spec is
        // changed even when validation fails.
        if (spec.getValidity() == null) {
            spec.setValidity(DEFAULT_VALIDITY);
        }

        if (spec.getKeySize() == null){
            spec.setKeySize(DEFAULT_KEY_SIZE);
        }
        // This throws only after every field has been checked. The message lists the field names,
        // for example [hostname, country].
        if (!invalidInputList.isEmpty()) {
            throw new InvalidArgumentException("The provided input values for given fields are either null or contains only whitespaces : "+ invalidInputList);
        }
    }
}
