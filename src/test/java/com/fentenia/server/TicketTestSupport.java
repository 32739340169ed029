package com.fentenia.server;

import com.common.server.CommonServlet;
import com.common.server.DBUtils;
import com.common.server.Dao;
import com.fentenia.data.User;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

/** Fixtures of the ticket tests: a temporary server folder, users, and the default statuses and types. */
class TicketTestSupport {
    private static String previousConfig;

    /** Points the server's folders (CommonServlet's configuration) at a new temporary folder. */
    static void useTempHome() throws Exception {
        previousConfig = System.getProperty(CommonServlet.CONFIG_PROPERTY);
        File dir = Files.createTempDirectory("tickets").toFile();
        File config = new File(dir, "server.properties");
        FileWriter writer = new FileWriter(config);
        writer.write("server.base.path=" + new File(dir, "web").getPath().replace('\\', '/') + "/\n");
        writer.write("server.home=" + new File(dir, "home").getPath().replace('\\', '/') + "\n");
        writer.close();
        System.setProperty(CommonServlet.CONFIG_PROPERTY, config.getPath());
        // the statuses and types the program seeds for customer 0 at its first start (when customer_t is empty);
        // a database that had customers before gets them here
        DaoManager.getInstance().getCustomerDao().checkDefaultCustomer();
        String[] statuses = {"open", "pending", "solved", "closed"};
        for (int i = 0; i < statuses.length; i++) {
            exec("INSERT IGNORE INTO fm_status (id_c, customer_id_c, name_c, default_c, deleted_c) VALUES (?,0,?,1,0)", i, statuses[i]);
        }
        exec("INSERT IGNORE INTO fm_ticket_type (id_c, customer_id_c, name_c, link_to_problem_c, with_date_c, default_c, deleted_c) "
            + "VALUES (0,0,'request',1,0,1,0), (1,0,'problem',0,1,1,0)");
    }

    /** Gives the configuration back to the tests that run after. */
    static void restoreHome() {
        if (previousConfig == null) {
            System.clearProperty(CommonServlet.CONFIG_PROPERTY);
        } else {
            System.setProperty(CommonServlet.CONFIG_PROPERTY, previousConfig);
        }
    }

    static User addUser(long customerID, String name, int role) {
        User user = new User();
        user.setId(Dao.nextID());
        user.setCustomerID(customerID);
        user.setName(name);
        user.setDisplayName("The " + name);
        user.setRole(role);
        exec("INSERT INTO user_t (id_c, customer_id_c, name_c, display_name_c, role_c) VALUES (?,?,?,?,?)",
            user.getId(), customerID, name, user.getDisplayName(), role);
        return user;
    }

    static void exec(String sql, Object... values) {
        try {
            Connection conn = DBUtils.getConnection();
            try {
                PreparedStatement pstmt = conn.prepareStatement(sql);
                for (int i = 0; i < values.length; i++) {
                    pstmt.setObject(i + 1, values[i]);
                }
                pstmt.executeUpdate();
                pstmt.close();
            } finally {
                conn.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
