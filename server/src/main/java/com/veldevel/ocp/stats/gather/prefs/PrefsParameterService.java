/*
 * Loads a YAML template of stats-gather preference parameters through ResourceUtils once, right
 * after the bean is constructed, and hands the parsed list to callers as is. If loading or parsing
 * throws, the error is logged and the field keeps its initial empty list, so startup goes on.
 */
package com.veldevel.ocp.stats.gather.prefs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.veldevel.ocp.core.util.ResourceUtils;
import com.veldevel.ocp.stats.gather.model.StatsGatherPrefsParameter;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PrefsParameterService {

    private List<StatsGatherPrefsParameter> prefsParameters = new ArrayList<>();

    private static final String PREFS_TEMPLATE = "prefs/prefs_template.yaml";

    @PostConstruct
    public void init() {
        try {
            log.info("Start loading prefs template.");
            String prefsTemplateContent = ResourceUtils.loadResource(PREFS_TEMPLATE);
            ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
            // The collection type is built explicitly so Jackson produces
            // StatsGatherPrefsParameter elements rather than generic maps.
            prefsParameters = mapper.readValue(prefsTemplateContent, mapper.getTypeFactory().constructCollectionType(
                    List.class, StatsGatherPrefsParameter.class));
        } catch (Exception e) {
            log.error("Error parsing prefs template.", e);
        }
    }

    public List<StatsGatherPrefsParameter> getPrefsParameter() {
        return prefsParameters;
    }

}
