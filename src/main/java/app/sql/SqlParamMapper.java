/*
 * Converts a SqlRequest's SqlQuery into a map with the keys "sql" and "arguments".
 */
package app.sql;

import sqlcommand.SqlQuery;

import java.util.HashMap;
import java.util.Map;

public class SqlParamMapper {

    public static Map<String, Object> toMap(SqlRequest sqlRequest) {
        // Stays null, rather than becoming an empty map, when the request has no SqlQuery.
        Map<String, Object> args = null;
        SqlQuery sqlQuery = sqlRequest.getSqlQuery();
        if (sqlQuery != null) {
            args = new HashMap<>();
            args.put("sql", sqlQuery.getSql());
            args.put("arguments", sqlQuery.getArguments());
        }
        return args;
    }

}
