/*
 * Contract between Rexster and its graph host: graph lookup by name, the set of graph names, start
 * time and shutdown.
 */
package com.tinkerpop.rexster.server;

import com.tinkerpop.rexster.RexsterApplicationGraph;

import java.util.Set;

import javax.inject.Singleton;

import oracle.pg.common.OraclePropertyGraphBase;

@Singleton
public interface RexsterApplication {

    public OraclePropertyGraphBase getGraph(final String name);

    public RexsterApplicationGraph getApplicationGraph(final String name);

    public Set<String> getGraphNames();

    public long getStartTime();

    public void stop();
}
