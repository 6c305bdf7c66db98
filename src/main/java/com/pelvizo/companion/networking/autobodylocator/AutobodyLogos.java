/*
 * Holds one certificate string per repair program, each returned unchanged by its own getter. No
 * constructor or setter assigns the fields, so their values can only come from reflection-based
 * mapping such as Gson, which matches the snake_case field names to JSON keys.
 */
package com.pelvizo.companion.networking.autobodylocator;

@SuppressWarnings("unused")
public class AutobodyLogos {

    String cert_certified_collision_care;
    String cert_hyundai_recognized_certified_repair_facility_program;
    String cert_ford_recognized_certified_repair_facility_program;
    /**
     * cert_fca and cert_fca_recognized_certified_repair_facility_program are separate keys. They
     * are read by getFCACertificate and getFCARepairFacilityCertificate respectively.
     */
    String cert_fca;
    String cert_nissan_certified_collision_repair_network;
    String cert_fca_recognized_certified_repair_facility_program;
    String cert_gm_genuine_repair_provider_recognition;
    String cert_infiniti_certified_collision_repair_network;
    String cert_enterprise_elite_service_partner_program;

    public String getCollisionCareCertificate() {
        return cert_certified_collision_care;
    }

    public String getHyundaiCertificate() {
        return cert_hyundai_recognized_certified_repair_facility_program;
    }

    public String getFordCertificate() {
        return cert_ford_recognized_certified_repair_facility_program;
    }

    public String getFCACertificate() {
        return cert_fca;
    }

    public String getNissanCertificate() {
        return cert_nissan_certified_collision_repair_network;
    }

    public String getFCARepairFacilityCertificate() {
        return cert_fca_recognized_certified_repair_facility_program;
    }

    public String getGMCertificate() {
        return cert_gm_genuine_repair_provider_recognition;
    }

    public String getInfinitiCertificate() {
        return cert_infiniti_certified_collision_repair_network;
    }

    public String getEnterpriseCertificate() {
        return cert_enterprise_elite_service_partner_program;
    }
}
