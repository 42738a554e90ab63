/*
 * Mutable holder of optional ticket settings. It keeps flags for impersonation, ticket generation,
 * external, tenant and temporary tickets, plus allowed IP addresses, impersonation uid and gid
 * lists, and a cluster operations bitmask. Unlike the request classes it has no JSON conversion,
 * so values move only through its setters and getters.
 */
package com.galvitor.login.common;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;

import java.util.List;

public class TicketOptionalParams {
    /**
     * Every field gets the value Java would give by default (flags false, lists null, mask 0), so
     * the defaults are stated in one place.
     */
    public TicketOptionalParams() {
        canUserImpersonate = false;
        canUserGenerateTicket = false;
        isExternal = false;
        isTenant = false;
        ips = null;
        impUids = null;
        impGids = null;
        isTempTicket = false;
        clusterOpsMask = 0L;
    }

    private boolean canUserImpersonate;
    private boolean canUserGenerateTicket;
    private boolean isExternal;
    private boolean isTenant;
    private List<CLDBRpcCommonUtils.IpAddr> ips;
    private List<Integer> impUids;
    private List<Integer> impGids;
    private boolean isTempTicket;
    private long clusterOpsMask;

    /**
     * The list is kept by reference, not copied, so later changes made by the caller show through
     * getIps; the uid and gid setters work the same way.
     */
    public void setIps(List<CLDBRpcCommonUtils.IpAddr> inIps) {
        ips = inIps;
    }
    public List<CLDBRpcCommonUtils.IpAddr> getIps() {
        return this.ips;
    }
    public void setImpUids(List<Integer> inImpUids) {
        impUids =  inImpUids;
    }
    public List<Integer> getImpUids() {
        return impUids;
    }
    public void setImpGids(List<Integer> inImpGids) {
        impGids = inImpGids;
    }
    public List<Integer> getImpGids() {
        return impGids;
    }

    public void setCanUserImpersonate(boolean flag) {
        canUserImpersonate = flag;
    }

    public void setCanUserGenerateTicket(boolean flag) {
        canUserGenerateTicket = flag;
    }

    public void setIsExternal(boolean flag) {
        isExternal = flag;
    }

    public void setIsTenant(boolean flag) {
        isTenant = flag;
    }

    public boolean getCanUserImpersonate() {
        return canUserImpersonate;
    }

    public boolean getCanUserGenerateTicket() {
        return canUserGenerateTicket;
    }

    public boolean getIsExternal() {
        return isExternal;
    }

    public boolean getIsTenant() {
        return isTenant;
    }

    public boolean getIsTempTicket() {
        return isTempTicket;
    }

    public void setIsTempTicket(boolean flag) {
        isTempTicket = flag;
    }

    /**
     * The setter for clusterOpsMask is named setClusterCaps; the class has no setClusterOpsMask.
     */
    public void setClusterCaps(long clusterOpsMask) { this.clusterOpsMask = clusterOpsMask; }

    public long getClusterOpsMask() { return clusterOpsMask; }
}
