/*
 * Counts only deployments of type 1 in the inherited deployment status pie chart, and
 * getDeployTypes builds that one-item list anew on every call.
 */
package com.allarel.server.servlets.chart;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class RemoteShutdownDeploymentChartServlet extends DeploymentChartBaseServlet {
    @Override
    public List<Short> getDeployTypes() {
        ArrayList list = new ArrayList();
        list.add(Short.valueOf((short) 1));
        return list;
    }

    public HashSet<Short> getExcludeTypes() {
        return null;
    }
}
