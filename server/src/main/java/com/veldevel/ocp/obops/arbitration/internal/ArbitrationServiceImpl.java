/*
 * Lists arbitration services by loading every repository row sorted by id, then filtering and
 * mapping them in memory and cutting out the requested page. Because paging comes after filtering,
 * the page total counts only the rows that matched.
 */
package com.veldevel.ocp.obops.arbitration.internal;

import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceRepository;
import com.veldevel.ocp.obops.arbitration.ArbitrationService;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class ArbitrationServiceImpl implements ArbitrationService {

    @Autowired
    private ArbitrationServiceRepository arbitrationServiceRepository;

    @Override
    public Page<ArbitrationServiceInfo> listArbitrationServices(String address, String version,
            ArbitrationServiceStatus status, String groupName, Pageable pageable) {
        // The address filter matches a substring of "ip:port", so ":2882" matches any service on
        // that port. Version and group name need exact, case-sensitive equality, while status is
        // compared case-insensitively with the stored string.
        List<ArbitrationServiceInfo> all = arbitrationServiceRepository.findAll(Sort.by("id")).stream()
                .filter(e -> StringUtils.isEmpty(address) || StringUtils.contains(e.getSvrIp() + ":" + e.getSvrPort(),
                        address))
                .filter(e -> StringUtils.isEmpty(version) || version.equals(e.getVersion()))
                .filter(e -> status == null || status.getValue().equalsIgnoreCase(e.getStatus()))
                .filter(e -> StringUtils.isEmpty(groupName) || groupName.equals(e.getGroupName()))
                .map(ArbitrationServiceImpl::toInfo)
                .collect(Collectors.toList());
        // An unpaged request returns every filtered row as a single page.
        if (pageable.isUnpaged()) {
            return new PageImpl<>(all, pageable, all.size());
        }
        // The offset is clamped to the list size, so a page past the end is empty but keeps the
        // right total. For example, 25 rows with page index 2 of size 10 give from=20 and
        // to=min(30,25)=25, which is five rows.
        int from = (int) Math.min(pageable.getOffset(), all.size());
        int to = Math.min(from + pageable.getPageSize(), all.size());
        // The sub-list is copied, so the page does not hold a view backed by the full list.
        return new PageImpl<>(new ArrayList<>(all.subList(from, to)), pageable, all.size());
    }

    /**
     * A null status stays null, and unknown status strings become UNAVAILABLE through fromValue.
     * Tags and clusters are always empty lists here.
     */
    private static ArbitrationServiceInfo toInfo(ArbitrationServiceEntity e) {
        return ArbitrationServiceInfo.builder()
                .id(e.getId())
                .svrIp(e.getSvrIp())
                .svrPort(e.getSvrPort())
                .version(e.getVersion())
                .status(e.getStatus() == null ? null : ArbitrationServiceStatus.fromValue(e.getStatus()))
                .groupName(e.getGroupName())
                .description(e.getDescription())
                .createTime(e.getCreateTime())
                .tags(new ArrayList<>())
                .clusters(new ArrayList<>())
                .build();
    }
}
