package com.tinkerpop.rexster.server;

import java.util.List;

import javax.inject.Singleton;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.log4j.Logger;

/**
 * An implementation of RexsterApplication based on a static configuration file.
 */

@Singleton
public class XmlRexsterApplication extends AbstractMapRexsterApplication {

    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(
                                                        XmlRexsterApplication.class);

    /**
     * Creates the application from a list of XML graph configurations.
     *
     * @param graphConfigurations A list of XML configuration parameters for the graphs.  These
     *                      are typically contained in a rexster.xml file.
     */
    public XmlRexsterApplication(final List<HierarchicalConfiguration> graphConfigurations) {

    }

}
