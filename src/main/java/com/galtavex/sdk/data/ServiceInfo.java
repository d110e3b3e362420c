/*
 * Reply of getCustomerService in MainApi: an API URL, a CDN URL, a service time text and the list
 * of ServiceContact entries, all read-only.
 */
package com.galtavex.sdk.data;

import java.util.List;

public class ServiceInfo {
    private String               apiUrl;
    private String               cdnUrl;
    private String               serviceTime;
    private List<ServiceContact> contacts;

    public ServiceInfo() {
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getCdnUrl() {
        return cdnUrl;
    }

    public String getServiceTime() {
        return serviceTime;
    }

    public List<ServiceContact> getContacts() {
        return contacts;
    }
}
