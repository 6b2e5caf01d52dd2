/*
 * Opens JDBC connections to the local PostgreSQL cxrepos database with fixed credentials, runs raw
 * statements, and lists the public schema's contents; each call uses its own connection, closed
 * before it returns.
 */
package testsupport;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** Direct SQL on the test repository that config/InterchangeSystem.cfg names. */
public class Repository {
    public static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/cxrepos", "cxadmin", "cxadmin");
    }

    public static void execute(String... statements) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // Statements run in order on one statement object; the first one that fails throws,
            // and the rest are skipped.
            for (String sql : statements)
                s.execute(sql);
        }
    }

    /** The names of the public schema's relations and routines, in lower case, sorted. */
    public static List<String> objects() throws Exception {
        List<String> names = new ArrayList<>();
        // relkind 'r' and 'S' keep ordinary tables and sequences, which leaves out indexes and
        // views; the union also removes duplicate names, and order by 1 sorts the combined list.
        try (Connection c = connect(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("select relname from pg_class join pg_namespace n on n.oid = relnamespace "
                 + "where nspname = 'public' and relkind in ('r', 'S') union select proname from pg_proc "
                 + "join pg_namespace n on n.oid = pronamespace where nspname = 'public' order by 1")) {
            while (rs.next())
                names.add(rs.getString(1));
        }
        return names;
    }
}
