/*
 * Builds and runs SQL statements against one table through a JdbcHelper, and turns result rows
 * into values with a row reader the caller supplies. Lookups join column names and the table name
 * into the statement text and bind the values as ? parameters. create and update first turn an
 * object into a snake_case column map with Jackson. Large inputs go through two batching loops:
 * updatePagination, which sums the update counts of multi-row inserts and deletes, and batchApply,
 * which feeds every selected row to a collector. Both loops cut the input into slices no larger
 * than the batch size and ask the DbType-specific helper for a statement sized to each slice.
 */
package org.jalrenor.storage;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.StreamSupportUtils;
import org.jalrenor.common.ThrowingFunction;
import org.jalrenor.storage.util.DaoUtils;

public class SqlDaoHelper<V> {

    private static final String SELECT_FROM = "SELECT * FROM ";
    private static final String WHERE = " WHERE ";
    private static final String SET = " SET ";
    private static final String LIKE = " LIKE ";
    private static final String DELETE_FROM = "DELETE FROM ";
    private static final String EQUALS_PARAM = " = ? ";
    private static final String READ_VALUE_ERROR_MESSAGE = "readValue function is required";
    private static final String BATCH_SIZE_ERROR_MESSAGE = "batch size must be positive";
    private static final String JDBC_HELPER_IS_REQUIRED_ERROR_MESSAGE = "jdbc helper is required";
    private static final String TABLE_NAME_IS_REQUIRED_ERROR_MESSAGE = "table name is required";

    /**
     * Every statement, whether built here or passed in by a caller, runs through this helper.
     */
    private final JdbcHelper jdbcHelper;
    private final String tableName;
    private final DbType dbType;
    /**
     * Default row reader; it turns the current row of a ResultSet into V and must not advance the
     * cursor itself.
     */
    private final ThrowingFunction<ResultSet, V, SQLException> readValue;
    /**
     * A supplier rather than a number, so the batch size is read again each time a batch is cut
     * and a change between batches takes effect.
     */
    private final Supplier<Integer> batchSize;
    /**
     * SNAKE_CASE makes bean properties such as userId come out as user_id, so the keys that create
     * and update produce are used directly as column names.
     */
    private final ObjectMapper objectMapper;

    public SqlDaoHelper(JdbcHelper jdbcHelper, DbType dbType, String tableName, ThrowingFunction<ResultSet, V, SQLException> readValue, int batchSize) {
        // The int is checked inside the supplier, so a zero or negative size does not fail here
        // but at the first getBatchSize call, with BATCH_SIZE_ERROR_MESSAGE.
        this(jdbcHelper, dbType, tableName, readValue, () -> ArgUtils.requirePositive(batchSize, BATCH_SIZE_ERROR_MESSAGE));
    }

    public SqlDaoHelper(JdbcHelper jdbcHelper, DbType dbType, String tableName, ThrowingFunction<ResultSet, V, SQLException> readValue, Supplier<Integer> batchSize) {
        // dbType is stored unchecked; it is first used when a pagination method asks jdbcHelper
        // for the database-specific helper.
        this.dbType = dbType;
        this.jdbcHelper = Objects.requireNonNull(jdbcHelper, JDBC_HELPER_IS_REQUIRED_ERROR_MESSAGE);
        this.tableName = ArgUtils.requireNonBlank(tableName, TABLE_NAME_IS_REQUIRED_ERROR_MESSAGE);
        this.readValue = Objects.requireNonNull(readValue, READ_VALUE_ERROR_MESSAGE);
        this.batchSize = batchSize;
        objectMapper = new ObjectMapper();
        objectMapper.setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);
    }

    @Nonnull
    public List<V> getAll() throws SQLException {
        return findAllByQuery(SELECT_FROM + tableName);
    }

    @Nonnull
    public Optional<V> findFirstByProperty(@Nonnull String property, @Nonnull Object value) throws SQLException {
        return findFirstValueByProperty(readValue, property, value);
    }

    @Nonnull
    public Optional<V> findFirstByProperties(@Nonnull List<String> fields, Object... values) throws SQLException {
        return findFirstValueByProperties(readValue, fields, values);
    }

    @Nonnull
    public Optional<V> findFirstValueByProperties(ThrowingFunction<ResultSet, V, SQLException> readValue, @Nonnull List<String> fields,
                                                  Object... values) throws SQLException {
        // Fields and values pair up by position, so a length mismatch is rejected before any SQL
        // is built.
        if (fields.size() != values.length) {
            throw new IllegalStateException("number of fields (" + fields.size() + ") didn't match number of values (" + values.length + ")");
        }
        // For fields [a, b] this builds "SELECT * FROM t WHERE a =? AND b =?", and values bind in
        // list order.
        String query = fields.stream().map(key-> key + " =?")
                        .collect(Collectors.joining(" AND ", SELECT_FROM + tableName + WHERE, ""));
        return findFirstValueByQuery(readValue, query, values);
    }

    @Nonnull
    public Optional<V> findFirstByQuery(@Nonnull String query, Object... params) throws SQLException {
        return findFirstValueByQuery(readValue, query, params);
    }

    @Nonnull
    public <T> Optional<T> findFirstValueByProperty(@Nonnull ThrowingFunction<ResultSet, T, SQLException> valueReader, @Nonnull String property,
                                                    @Nonnull Object value) throws SQLException {
        String query = SELECT_FROM + tableName + WHERE + property + " = ?";
        return findFirstValueByQuery(valueReader, query, value);
    }

    @Nonnull
    public <T> Optional<T> findFirstValueByQuery(@Nonnull ThrowingFunction<ResultSet, T, SQLException> valueReader,
                                                 @Nonnull String query, Object... params) throws SQLException {
        // Only the first row is read, and any further rows are ignored; if there is no row, or
        // valueReader returns null, the result is an empty Optional.
        T value = null;
        try (ResultSet resultSet = jdbcHelper.executeSelect(query, params)) {
            if (resultSet.next()) {
                value = valueReader.apply(resultSet);
            }
        }
        return Optional.ofNullable(value);
    }

    @Nonnull
    public <K, T> Map<K, T> findValuesByProperties(
            @Nonnull ThrowingFunction<ResultSet, K, SQLException> keyReader,
            @Nonnull ThrowingFunction<ResultSet, T, SQLException> valueReader,
            @Nonnull String property,
            @Nonnull List<K> values) throws SQLException {
        Map<K, T> result = new HashMap<>();
        // An empty key list returns an empty map at once instead of building a statement with no
        // placeholders.
        if (values.isEmpty()) {
            return result;
        }
        // Each row is put into the map under the key read from that row, so when two rows share a
        // key the later row wins; the value put returns is ignored.
        ThrowingFunction<ResultSet, T, SQLException> resultCollector = resultSet -> result.put(keyReader.apply(resultSet), valueReader.apply(resultSet));
        findByFieldWithPagination("*", tableName + WHERE + property, values, resultCollector);
        return result;
    }

    public int create(Object object) throws SQLException {
        // Properties with null values are skipped, so those columns are left out of the INSERT.
        // Booleans are stored as bytes from DaoUtils.booleanAsByte. For {user_id: 5, active: true,
        // name: null} the result is columns [user_id, active] and values [5, the byte for true].
        // keys and values are filled in the same pass, so they stay aligned.
        Map<String, Object> map = objectMapper.convertValue(object, Map.class);
        List<String> keys = Lists.newArrayList();
        List<Object> values = Lists.newArrayList();
        for (var e : map.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            keys.add(e.getKey());
            Object v = e.getValue() instanceof Boolean ? DaoUtils.booleanAsByte((boolean) e.getValue()) : e.getValue();
            values.add(v);
        }
        return create(keys, values.toArray());
    }

    public int create(List<String> fields, Object... values) throws SQLException {
        if (fields.size() != values.length) {
            throw new IllegalStateException("number of fields (" + fields.size() + ") didn't match number of values (" + values.length + ")");
        }
        // For fields [a, b] the statement is "INSERT INTO t (a,b) VALUES (?,?)".
        String fieldsToSet = "(" + String.join(",", fields) + ")";

        return jdbcHelper.executeUpdate("INSERT INTO " + tableName + " " + fieldsToSet + " VALUES " + buildValuesString(values.length),
                values);
    }

    public <T> int paginationCreate(String tableNameAndFields, int numberOfFields, Function<T, Stream<Object>> groupToValues, T[] values) throws SQLException {
        // valuesString is the placeholder group for one row; the database-specific helper repeats
        // it once for each row in a batch.
        String valuesString = buildValuesString(numberOfFields);
        Function<Integer, String> sqlBuilder = subListSize -> jdbcHelper.getDbSpecificHelper(dbType).getInsertMultipleValuesSql(tableNameAndFields, valuesString, subListSize);
        // Inserts need no extra parameters, so the identity function is passed as the decorator.
        return updatePagination(groupToValues, sqlBuilder, Function.identity(), values);
    }

    public <T> int paginationDelete(String tableNameAndFields, int numberOfFields, Function<T, Stream<Object>> groupToValues, Function<Object[], Object[]> paramsDecorator, T[] values) throws SQLException {
        String valuesString = buildValuesString(numberOfFields);
        Function<Integer, String> sqlBuilder = subListSize -> jdbcHelper.getDbSpecificHelper(dbType).getDeleteMultipleValuesSql(tableNameAndFields, valuesString, subListSize);
        return updatePagination(groupToValues, sqlBuilder, paramsDecorator, values);
    }

    public <T> int paginationDelete(String field, List<String> fieldsForWhere, Function<Object[], Object[]> paramsDecorator, T[] values) throws SQLException {
        // Produces "t WHERE x = ?  AND y = ?  AND field". The values for the x and y placeholders
        // do not come from values; paramsDecorator must add them to each batch, as buildDecorator
        // does for one leading user id.
        String tableNameAndFields = tableName + WHERE + fieldsForWhere.stream().map(x -> x + EQUALS_PARAM + " AND ")
                .collect(Collectors.joining()) + field;
        // Each element supplies one parameter, through Stream::of, for the field condition that
        // the database-specific helper expands to match the batch size.
        return paginationDelete(tableNameAndFields, 1, Stream::of, paramsDecorator, values);
    }


    private <T> int paginationDeleteMultiColumnCondition(String tableNameAndOtherConditions, List<String> conditionColumns, Function<T, Stream<Object>> groupToValues, Function<Object[], Object[]> paramsDecorator, T[] values) throws SQLException {

        // Here the row condition is built from several condition columns, not from a placeholder
        // string; each element of values supplies one value per column through groupToValues.
        Function<Integer, String> sqlBuilder = subListSize -> jdbcHelper.getDbSpecificHelper(dbType).getDeleteMultipleColumnsMultipleValuesSql(tableNameAndOtherConditions, conditionColumns, subListSize);
        return updatePagination(groupToValues, sqlBuilder, paramsDecorator, values);
    }

    /**
     * The batch size is read again for every slice. Example with 5 values and batch size 2: slices
     * [0,2), [2,4) and [4,5) each run one statement; then passed = toIndex = 5, the sublist is
     * empty and the loop stops. The result is the sum of the update counts.
     */
    private <T> int updatePagination(Function<T, Stream<Object>> groupToValues, Function<Integer, String> sqlBuilder, Function<Object[], Object[]> paramsDecorator, T[] values) throws SQLException {
        List<T> fullList = Arrays.asList(values);
        if (fullList.isEmpty()) {
            return 0;
        }
        int res = 0;
        int passed = 0;
        int toIndex = Math.min(getBatchSize() + passed, fullList.size());

        while (passed <= toIndex) {
            List<T> subList = fullList.subList(passed, toIndex);
            if (subList.isEmpty()) {
                break;
            }
            String query = sqlBuilder.apply(subList.size());
            // Each element becomes its group of parameters, flattened in element order to match
            // the repeated placeholder groups.
            Object[] params = subList.stream().flatMap(groupToValues).toArray(Object[]::new);
            // The decorator runs once per batch, so anything it prepends is present in every
            // statement.
            params = paramsDecorator.apply(params);
            res += jdbcHelper.executeUpdate(query, params);

            passed += subList.size();
            toIndex = Math.min(getBatchSize() + passed, fullList.size());


        }
        return res;
    }

    protected int getBatchSize() {
        // The supplied size is checked with ArgUtils.requirePositive before it is returned.
        ArgUtils.requirePositive(batchSize.get(), BATCH_SIZE_ERROR_MESSAGE);
        return batchSize.get();
    }

    private String buildValuesString(int numberOfFields) {
        // One field gives a bare "? ", while three fields give "(?,?,?)".
        return numberOfFields == 1 ? "? " : "(" + StringUtils.repeat("?", ",", numberOfFields) + ")";
    }

    public <T1, T2> List<V> findByMultiColumnAndInClauseWithPagination(@Nonnull String returnValues, @Nonnull String table, Collection<String> columns, Collection<T1> params, String inClauseFieldName, Collection<T2> inClauseFieldValues) throws SQLException {
        List<V> result = new ArrayList<>();
        // Rows from all batches collect into one list, in batch order and then row order.
        ThrowingFunction<ResultSet, Boolean, SQLException> resultCollector = resultSet -> result.add(readValue.apply(resultSet));
        Function<Integer, String> queryBuilder = i -> jdbcHelper.getDbSpecificHelper(dbType).getQueryMultiColumnsMultiValuesAndInClauseSql(returnValues, table, "?", inClauseFieldName, i, columns);
        // params are pinned and bound at the start of every batch. Only inClauseFieldValues is
        // split into slices of getBatchSize().
        batchApply(params, inClauseFieldValues, resultCollector, queryBuilder, getBatchSize());
        return Collections.unmodifiableList(result);
    }

    public <T> List<V> findByFieldWithPagination(@Nonnull String returnValues, @Nonnull String tableNameAndField, Set<T> fieldValues) throws SQLException {
        List<V> result = new ArrayList<>();
        ThrowingFunction<ResultSet, Boolean, SQLException> resultCollector =
                resultSet -> result.add(readValue.apply(resultSet));
        findByFieldWithPagination(returnValues, tableNameAndField, fieldValues, resultCollector);
        return Collections.unmodifiableList(result);
    }


    /**
     * params is one flat sequence of column values, and the column values of each tuple sit next
     * to each other.
     */
    public <T> List<V> findByMultiColumnQueryWithPagination(@Nonnull String returnValues, @Nonnull String tableNameAndFields, @Nonnull List<String> columns, Collection<T> params) throws SQLException {
        List<V> result = new ArrayList<>();
        ThrowingFunction<ResultSet, Boolean, SQLException> resultCollector =
                resultSet -> result.add(readValue.apply(resultSet));
        Function<Integer, String> queryBuilder = i -> jdbcHelper.getDbSpecificHelper(dbType).getQueryMultipleColumnsMultipleValuesSql(returnValues, tableNameAndFields, columns, i);
        // The batch size is rounded down to a multiple of the column count, so no tuple is split
        // across batches; for example, size 10 with 3 columns gives 9. With more columns than the
        // batch size the result is 0, so no query runs and the list is empty. An empty column list
        // makes the modulo throw ArithmeticException.
        batchApply(params, resultCollector, queryBuilder, getBatchSize() - getBatchSize() % columns.size());
        return Collections.unmodifiableList(result);
    }

    /**
     * This V is a type parameter of the method and hides the class's V; here it is only the
     * collector's unused return type.
     */
    private <T, V> void findByFieldWithPagination(@Nonnull String returnValues,
                                                  @Nonnull String tableNameAndFields,
                                                  Collection<T> params, ThrowingFunction<ResultSet, V, SQLException> resultsCollector) throws SQLException {
        // "?" is the placeholder the database-specific helper repeats i times, i being the size of
        // the current slice.
        Function<Integer, String> queryBuilder = i -> jdbcHelper.getDbSpecificHelper(dbType).getQueryMultipleValuesSql(returnValues, tableNameAndFields, "?", i);
        batchApply(params, resultsCollector, queryBuilder, getBatchSize());
    }

    private <T, V> void batchApply(Collection<T> params, ThrowingFunction<ResultSet, V, SQLException> resultsCollector, Function<Integer, String> queryBuilder, int batchSize) throws SQLException {

        batchApply(Collections.emptyList(), params, resultsCollector, queryBuilder, batchSize);
    }

    private <T1, T2, V> void batchApply(Collection<T1> pinnedParams, Collection<T2> params, ThrowingFunction<ResultSet, V, SQLException> resultsCollector, Function<Integer, String> queryBuilder, int batchSize) throws SQLException {

        // The values are copied into a list so that a Set or any other Collection can be sliced
        // with subList, in its iteration order.
        List<T2> fullList = new ArrayList<>(params);
        if (fullList.isEmpty()) {
            return;
        }
        int passed = 0;

        // The same slicing as in updatePagination, except that batchSize is fixed for the whole
        // call.
        int toIndex = Math.min(batchSize + passed, fullList.size());

        while (passed <= toIndex) {
            List<T2> subList = fullList.subList(passed, toIndex);
            if (subList.isEmpty()) {
                break;
            }

            // pinned params are repeated at the start of every batch
            Object[] currentParams = Stream.concat(StreamSupportUtils.stream(pinnedParams), StreamSupportUtils.stream(subList)).toArray();
            String query = queryBuilder.apply(subList.size());

            // Each batch's ResultSet is closed before the next batch runs, so the collector must
            // copy what it needs from the row instead of keeping the ResultSet.
            try (ResultSet resultSet = jdbcHelper.executeSelect(query, currentParams)) {
                while (resultSet.next()) {
                    resultsCollector.apply(resultSet);
                }
            }
            passed += subList.size();
            toIndex = Math.min(batchSize + passed, fullList.size());
        }
    }


    @Nonnull
    public List<V> findAllByProperty(@Nonnull String property, Object value) throws SQLException {
        String query = SELECT_FROM + tableName + WHERE + property + " = ?";
        return findAllByQuery(query, value);
    }

    @Nonnull
    public List<V> findAllByQuery(@Nonnull String query, Object... params) throws SQLException {
        return findAllByQuery(query, readValue, params);
    }

    @Nonnull
    public List<V> findAllByPropertyPrefix(@Nonnull String property, Object value) throws SQLException {
        // A trailing % makes LIKE match values that begin with value's text; for "ab" this binds
        // "ab%". Any % or _ already in the text also act as wildcards, and a null value throws at
        // toString.
        String prefixValue = value.toString() + "%";
        String query = SELECT_FROM + tableName + WHERE + property + LIKE + "?";
        return findAllByQuery(query, prefixValue);
    }

    @Nonnull
    public <T> List<T> findAllByQuery(@Nonnull String query, ThrowingFunction<ResultSet, T, SQLException> converter, Object... params) throws SQLException {
        // Rows are appended in cursor order, and the list is returned read-only.
        List<T> result = new LinkedList<>();
        try (ResultSet resultSet = jdbcHelper.executeSelect(query, params)) {
            while (resultSet.next()) {
                T entity = converter.apply(resultSet);
                result.add(entity);
            }
        }
        return Collections.unmodifiableList(result);
    }

    public int deleteAll() throws SQLException {
        return jdbcHelper.executeUpdate(DELETE_FROM + tableName);
    }

    public ResultSet executeSelect(String query, Object... params) throws SQLException {
        // The ResultSet goes back to the caller, who must close it.
        return jdbcHelper.executeSelect(query, params);
    }

    public int executeUpdate(String query, Object... params) throws SQLException {
        return jdbcHelper.executeUpdate(query, params);
    }

    public int executeCount(String query, Object... params) throws SQLException {
        return jdbcHelper.executeSelectCount(query, params);
    }

    public int deleteByProperty(String property, Object value) throws SQLException {
        // Deletes every row whose property equals value; the property name goes into the statement
        // as given.
        return jdbcHelper.executeUpdate(DELETE_FROM + tableName + WHERE + property + " = ?", value);
    }

    public int deleteByProperties(List<Pair<String, Object>> properties) throws SQLException {
        // Conditions are joined with AND in list order, and the right-hand values are bound in the
        // same order.
        return jdbcHelper.executeUpdate(
                DELETE_FROM + tableName + WHERE
                        + properties.stream().map(pair -> pair.getLeft() + " = ?").collect(Collectors.joining(" AND ")),
                properties.stream().map(Pair::getRight).toArray());
    }

    public int updateByProperty(Pair<String, Object> findBy, Pair<String, Object> toUpdate) throws SQLException {
        return jdbcHelper.executeUpdate(
                "UPDATE " + tableName + SET + toUpdate.getLeft() + " = ?" + WHERE + findBy.getLeft() + " = ?",
                toUpdate.getRight(), findBy.getRight());
    }

    public int update(String keyColumn, Object keyValue, Object objectToUpdate) throws SQLException {
        Map<String, Object> map = objectMapper.convertValue(objectToUpdate, Map.class);
        List<String> keys = Lists.newArrayList();
        List<Object> values = Lists.newArrayList();
        for (var e : map.entrySet()) {
            // The key column is compared ignoring case, so keyColumn "ID" also excludes property
            // id from SET. Null properties are skipped, so this method cannot set a column to
            // NULL.
            if (e.getKey().equalsIgnoreCase(keyColumn) || e.getValue() == null) {
                continue;
            }
            keys.add(e.getKey());
            Object v = e.getValue() instanceof Boolean ? DaoUtils.booleanAsByte((boolean) e.getValue()) : e.getValue();
            values.add(v);
        }
        // keyColumn alone forms the WHERE clause, with keyValue as its single parameter.
        return updateByProperties(List.of(keyColumn), Stream.of(keyValue), keys, values.stream());
    }

    public int updateByProperties(List<String> fieldsToFindBy, Stream<?> valuesToFindBy, List<String> fieldsToUpdate, Stream<?> updateValues) throws SQLException {
        // Update values come before lookup values because the SET placeholders come before the
        // WHERE placeholders. Each stream is consumed here and cannot be reused.
        Object[] params = Stream.concat(updateValues, valuesToFindBy).toArray();
        int numberOfFields = fieldsToUpdate.size() + fieldsToFindBy.size();

        if (numberOfFields != params.length) {
            throw new IllegalStateException("number of fields (" + numberOfFields + ") didn't match number of values (" + params.length + ")");
        }

        // With fieldsToUpdate [name, age] and fieldsToFindBy [id], this runs "UPDATE t SET name =
        // ?  , age = ?  WHERE  ( id = ?  ) " with the parameters (name, age, id).
        return jdbcHelper.executeUpdate("UPDATE " + tableName + buildSetClause(fieldsToUpdate) + buildWhereClause(fieldsToFindBy)
                , params);
    }

    private String buildWhereClause(List<String> columns) {
        return columns.stream().collect(Collectors.joining(EQUALS_PARAM + " AND ", " WHERE  ( ", EQUALS_PARAM + " ) "));
    }

    private String buildSetClause(List<String> columns) {
        return columns.stream().collect(Collectors.joining(EQUALS_PARAM + " , ", SET, EQUALS_PARAM));
    }

    // Prepends the user id to every non-empty parameter array
    public static Function<Object[], Object[]> buildDecorator(long userId) {
        // The user id becomes the first bound parameter, so it matches a leading user-id condition
        // such as the fieldsForWhere placeholder in paginationDelete. Every call copies the
        // parameters into a new array one element longer.
        return params -> {
            if (params.length == 0) {
                return params;
            }
            Object[] result = new Object[params.length + 1];
            result[0] = userId;
            System.arraycopy(params, 0, result, 1, params.length);
            return result;
        };
    }
}
