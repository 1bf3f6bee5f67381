// Stand-in for the host platform's OLAP server: cubes kept in memory per data source (the connection URL) and
// cube name. Metadata commands create and drop cubes, measures, partitions, dimensions and members; saves and
// computes write cells, each as one logged transaction; selects read cells, a member marked DynamicCalc being
// summed from its child factors with their signs. Functions: cubeCount (-> count); queryMetadata (type Cube,
// Dimension or Member, cube, dimension -> names); queryTransactionTraceInfo (cellKey, measureName, deadlineTime,
// limit -> history newest first, currentStorage); queryTransactionCommandInfo (transactionIds -> commands).
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;

final class OlapServer {

    private static final Map<String, OlapServer> SERVERS = new HashMap<>();
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?|\\w+@[\\w.]+|null|[-+*/()])");

    private final Map<String, Cube> cubes = new LinkedHashMap<>();
    private final List<Transaction> log = new ArrayList<>();

    static synchronized OlapServer of(String dataSource) {
        return SERVERS.computeIfAbsent(dataSource, k -> new OlapServer());
    }

    private static final class Cube {
        final Set<String> measures = new LinkedHashSet<>();
        final List<String> partitions = new ArrayList<>();
        final Map<String, Dim> dims = new LinkedHashMap<>();
        final Map<Map<String, String>, Map<String, Object>> cells = new HashMap<>();
    }

    private static final class Dim {
        String defaultMember;
        final Map<String, Member> members = new LinkedHashMap<>();
    }

    private static final class Member {
        MemberStorageTypes storage = MemberStorageTypes.Stored;
        final Map<String, AggOperators> factors = new LinkedHashMap<>();
    }

    private static final class Transaction {
        long id;
        String cube;
        long traceId;
        String time;
        String command;
        /** {cell, measure, value after} */
        final List<Object[]> changes = new ArrayList<>();
    }

    synchronized void execute(MetadataCommandInfo m) {
        boolean drop = m.action == CommandTypes.drop;
        switch (m.metadataType) {
            case Cube:
                if (drop) {
                    cubes.remove(m.name);
                } else {
                    cubes.putIfAbsent(m.name, new Cube());
                }
                break;
            case Measure:
                if (drop) {
                    cube(m.ownerUniqueName).measures.remove(m.name);
                } else {
                    cube(m.ownerUniqueName).measures.add(m.name);
                }
                break;
            case Partition:
                Cube cube = cube(m.ownerUniqueName);
                cube.partitions.clear();
                if (!drop) {
                    cube.partitions.addAll(m.partitions);
                }
                break;
            case Dimension:
                if (drop) {
                    dropDimension(cube(m.ownerUniqueName), m.name);
                } else {
                    addDimension(cube(m.ownerUniqueName), m.name, m.defaultMemberName);
                }
                break;
            default:
                int dot = m.ownerUniqueName.lastIndexOf('.');
                Dim dim = dim(cube(m.ownerUniqueName.substring(0, dot)), m.ownerUniqueName.substring(dot + 1));
                for (MetadataItem item : m.getItems()) {
                    if (drop) {
                        dim.members.remove(item.name);
                    } else {
                        alterMember(dim, (MemberMetadataItem) item);
                    }
                }
        }
    }

    private static void alterMember(Dim dim, MemberMetadataItem item) {
        Member member = dim.members.computeIfAbsent(item.name, k -> new Member());
        member.storage = item.storageType;
        if (!item.repair) {
            member.factors.clear();
        }
        item.factors.forEach(f -> member.factors.put(f.name, f.operator));
    }

    private static void addDimension(Cube cube, String name, String defaultMember) {
        if (cube.dims.containsKey(name)) {
            return;
        }
        Dim dim = new Dim();
        dim.defaultMember = defaultMember;
        if (defaultMember != null) {
            dim.members.put(defaultMember, new Member());
        }
        cube.dims.put(name, dim);
        rekey(cube, cell -> {
            cell.put(name, defaultMember);
            return true;
        });
    }

    /** Keeps only the cells on the dropped dimension's default member. */
    private static void dropDimension(Cube cube, String name) {
        Dim dim = cube.dims.remove(name);
        if (dim != null) {
            rekey(cube, cell -> Objects.equals(cell.remove(name), dim.defaultMember));
        }
    }

    private static void rekey(Cube cube, Predicate<Map<String, String>> keep) {
        Map<Map<String, String>, Map<String, Object>> old = new HashMap<>(cube.cells);
        cube.cells.clear();
        old.forEach((cell, values) -> {
            Map<String, String> key = new LinkedHashMap<>(cell);
            if (keep.test(key)) {
                cube.cells.put(key, values);
            }
        });
    }

    synchronized OlapDataReader select(String catalog, SelectCommandInfo s) {
        Cube cube = cube(catalog);
        s.measures.forEach(me -> measure(cube, me));
        s.dimensions.forEach(d -> dim(cube, d));
        boolean distinct = s instanceof DistinctSelectCommandInfo;
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, String> cell : combos(cube, s.filters)) {
            if (s.excludeDynamicCalcResult && dynamic(cube, cell)) {
                continue;
            }
            Object[] values = s.measures.stream().map(me -> value(cube, cell, me)).toArray();
            if (s.excludeNull && Arrays.stream(values).allMatch(Objects::isNull)) {
                continue;
            }
            List<Object> row = new ArrayList<>();
            s.dimensions.forEach(d -> row.add(cell.get(d)));
            if (!distinct) {
                row.addAll(Arrays.asList(values));
            }
            if (!distinct || seen.add(row)) {
                rows.add(row.toArray());
            }
        }
        return new OlapDataReader(s.dimensions, distinct ? Collections.emptyList() : s.measures, rows);
    }

    synchronized void save(String catalog, SaveCommandInfo s, List<Object[]> rows) {
        Cube cube = cube(catalog);
        s.measures.forEach(me -> measure(cube, me));
        Transaction t = begin(catalog, s);
        for (Object[] row : rows) {
            Map<String, String> given = new HashMap<>();
            s.fixedDimensions.forEach(f -> given.put(f.dimension, f.member));
            for (int i = 0; i < s.dimensions.size(); i++) {
                given.put(s.dimensions.get(i), (String) row[i]);
            }
            Map<String, String> cell = cell(cube, given);
            for (int j = 0; j < s.measures.size(); j++) {
                Object value = row[s.dimensions.size() + j];
                value = value instanceof Number ? new BigDecimal(value.toString()) : value;
                Object old = stored(cube, cell, s.measures.get(j));
                if (s.increment && value == null) {
                    continue;
                }
                if (s.increment && old instanceof BigDecimal && value instanceof BigDecimal) {
                    value = ((BigDecimal) old).add((BigDecimal) value);
                }
                put(cube, t, cell, s.measures.get(j), value);
            }
        }
    }

    synchronized void compute(String catalog, ComputingCommandInfo c) {
        Cube cube = cube(catalog);
        measure(cube, c.mainMeaName);
        Transaction t = begin(catalog, c);
        for (FelLambdaExpressionItem item : c.getExpressionItems()) {
            Map<String, List<String>> domain = new HashMap<>();
            c.filter.forEach(f -> domain.put(f.dimension, f.members));
            refs(item.expressLeft).forEach((d, m) -> domain.put(d, Collections.singletonList(m)));
            Map<Map<String, String>, BigDecimal> results = new LinkedHashMap<>();
            for (Map<String, String> cell : combos(cube, domain)) {
                results.put(cell, new Calc(cube, cell, c.mainMeaName, item.expression).result());
            }
            results.forEach((cell, v) -> {
                if (v != null || stored(cube, cell, c.mainMeaName) != null) {
                    put(cube, t, cell, c.mainMeaName, v);
                }
            });
        }
    }

    synchronized PropertyBag call(String catalog, FunctionCommandInfo f) {
        PropertyBag in = f.parameters;
        PropertyBag out = new PropertyBag();
        switch (f.name) {
            case "cubeCount":
                out.set("count", String.valueOf(cubes.size()));
                break;
            case "queryMetadata":
                Cube owner = cubes.get(in.get("cube"));
                String dim = in.get("dimension");
                MetadataTypes type = MetadataTypes.valueOf(in.get("type"));
                Collection<String> names = type == MetadataTypes.Cube ? cubes.keySet()
                        : owner == null ? Collections.emptySet()
                        : type == MetadataTypes.Dimension ? owner.dims.keySet()
                        : owner.dims.containsKey(dim) ? owner.dims.get(dim).members.keySet() : Collections.emptySet();
                out.set("names", json(names));
                break;
            case "queryTransactionTraceInfo":
                traceInfo(catalog, in, out);
                break;
            case "queryTransactionCommandInfo":
                List<String> commands = new ArrayList<>();
                for (Long id : parse(in.get("transactionIds"), new TypeReference<List<Long>>() { })) {
                    commands.add(log.stream().filter(t -> t.id == id).map(t -> t.command).findFirst().orElse(null));
                }
                out.set("commands", json(commands));
                break;
            default:
                throw new IllegalArgumentException("no OLAP function " + f.name);
        }
        return out;
    }

    /** The changes of one cell, newest first, up to the deadline and limit, and the cell's storage now. */
    private void traceInfo(String catalog, PropertyBag in, PropertyBag out) {
        Cube cube = cube(catalog);
        Map<String, String> cell = cell(cube, parse(in.get("cellKey"), new TypeReference<Map<String, String>>() { }));
        String measure = in.get("measureName");
        String deadline = in.get("deadlineTime");
        int limit = Integer.parseInt(in.get("limit"));
        List<Map<String, Object>> history = new ArrayList<>();
        for (int i = log.size() - 1; i >= 0 && (limit <= 0 || history.size() < limit); i--) {
            Transaction t = log.get(i);
            if (!t.cube.equals(catalog) || deadline != null && t.time.compareTo(deadline) > 0) {
                continue;
            }
            for (int c = t.changes.size() - 1; c >= 0; c--) {
                Object[] change = t.changes.get(c);
                if (change[0].equals(cell) && change[1].equals(measure)) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("transactionId", t.id);
                    item.put("traceId", t.traceId);
                    item.put("time", t.time);
                    item.put("value", change[2]);
                    history.add(item);
                    break;
                }
            }
        }
        out.set("history", json(history));
        out.set("currentStorage", (dynamic(cube, cell) ? MemberStorageTypes.DynamicCalc : MemberStorageTypes.Stored).name());
    }

    private Transaction begin(String cube, CommandInfo command) {
        Transaction t = new Transaction();
        t.id = log.size() + 1L;
        t.cube = cube;
        String trace = command.getProperties().get("traceId");
        t.traceId = trace == null ? 0L : Long.parseLong(trace);
        t.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        t.command = command.toString();
        log.add(t);
        return t;
    }

    private static void put(Cube cube, Transaction t, Map<String, String> cell, String measure, Object value) {
        Map<String, Object> values = cube.cells.computeIfAbsent(cell, k -> new HashMap<>());
        if (value == null) {
            values.remove(measure);
        } else {
            values.put(measure, value);
            cell.forEach((d, m) -> cube.dims.get(d).members.putIfAbsent(m, new Member()));
        }
        if (values.isEmpty()) {
            cube.cells.remove(cell);
        }
        t.changes.add(new Object[]{cell, measure, value});
    }

    private static Object stored(Cube cube, Map<String, String> cell, String measure) {
        Map<String, Object> values = cube.cells.get(cell);
        return values == null ? null : values.get(measure);
    }

    /** A cell's value: stored, or for a DynamicCalc member the signed sum of its factors (null when none has one). */
    private static Object value(Cube cube, Map<String, String> cell, String measure) {
        for (Map.Entry<String, Dim> e : cube.dims.entrySet()) {
            Member member = e.getValue().members.get(cell.get(e.getKey()));
            if (member != null && member.storage == MemberStorageTypes.DynamicCalc) {
                BigDecimal sum = null;
                for (Map.Entry<String, AggOperators> f : member.factors.entrySet()) {
                    Map<String, String> child = new LinkedHashMap<>(cell);
                    child.put(e.getKey(), f.getKey());
                    Object v = value(cube, child, measure);
                    if (v instanceof BigDecimal) {
                        sum = (sum == null ? BigDecimal.ZERO : sum).add(((BigDecimal) v).multiply(BigDecimal.valueOf(f.getValue().sign)));
                    }
                }
                return sum;
            }
        }
        return stored(cube, cell, measure);
    }

    private static boolean dynamic(Cube cube, Map<String, String> cell) {
        return cube.dims.entrySet().stream().map(e -> e.getValue().members.get(cell.get(e.getKey())))
                .anyMatch(m -> m != null && m.storage == MemberStorageTypes.DynamicCalc);
    }

    /** The full cell key: the given members, the default member for every other dimension. */
    private static Map<String, String> cell(Cube cube, Map<String, String> given) {
        given.keySet().forEach(d -> dim(cube, d));
        Map<String, String> cell = new LinkedHashMap<>();
        cube.dims.forEach((d, dim) -> cell.put(d, given.getOrDefault(d, dim.defaultMember)));
        return cell;
    }

    /** Every cell of the given member sets; a dimension not given takes all its members. */
    private static List<Map<String, String>> combos(Cube cube, Map<String, List<String>> filters) {
        filters.keySet().forEach(d -> dim(cube, d));
        List<Map<String, String>> cells = Collections.singletonList(new LinkedHashMap<>());
        for (Map.Entry<String, Dim> e : cube.dims.entrySet()) {
            List<Map<String, String>> next = new ArrayList<>();
            for (Map<String, String> cell : cells) {
                for (String m : filters.getOrDefault(e.getKey(), new ArrayList<>(e.getValue().members.keySet()))) {
                    Map<String, String> c = new LinkedHashMap<>(cell);
                    c.put(e.getKey(), m);
                    next.add(c);
                }
            }
            cells = next;
        }
        return cells;
    }

    /** "Dim@Member,Dim@Member" as a map. */
    private static Map<String, String> refs(String text) {
        Map<String, String> refs = new LinkedHashMap<>();
        for (String ref : text.split(",")) {
            String[] parts = ref.trim().split("@", 2);
            refs.put(parts[0], parts[1]);
        }
        return refs;
    }

    private Cube cube(String name) {
        Cube cube = cubes.get(name);
        if (cube == null) {
            throw new IllegalArgumentException("no cube " + name);
        }
        return cube;
    }

    private static Dim dim(Cube cube, String name) {
        Dim dim = cube.dims.get(name);
        if (dim == null) {
            throw new IllegalArgumentException("no dimension " + name);
        }
        return dim;
    }

    private static void measure(Cube cube, String name) {
        if (!cube.measures.contains(name)) {
            throw new IllegalArgumentException("no measure " + name);
        }
    }

    private static String json(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static <T> T parse(String text, TypeReference<T> type) {
        try {
            return JSON.readValue(text, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Evaluates an expression for one cell: null counts as 0 beside a value; null with null, or x / 0, is null. */
    private static final class Calc {
        private final Cube cube;
        private final Map<String, String> cell;
        private final String measure;
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Calc(Cube cube, Map<String, String> cell, String measure, String expression) {
            this.cube = cube;
            this.cell = cell;
            this.measure = measure;
            Matcher m = TOKEN.matcher(expression);
            int end = 0;
            while (m.find() && m.start() == end) {
                tokens.add(m.group(1));
                end = m.end();
            }
            if (!expression.substring(end).trim().isEmpty()) {
                throw new IllegalArgumentException("cannot compute " + expression);
            }
        }

        BigDecimal result() {
            BigDecimal v = sum();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("cannot compute at " + tokens.get(pos));
            }
            return v;
        }

        private BigDecimal sum() {
            BigDecimal v = product();
            while (next("+", "-")) {
                String op = tokens.get(pos++);
                v = apply(op, v, product());
            }
            return v;
        }

        private BigDecimal product() {
            BigDecimal v = factor();
            while (next("*", "/")) {
                String op = tokens.get(pos++);
                v = apply(op, v, factor());
            }
            return v;
        }

        private BigDecimal factor() {
            String t = tokens.get(pos++);
            if ("-".equals(t)) {
                return apply("-", null, factor());
            }
            if ("(".equals(t)) {
                BigDecimal v = sum();
                if (!next(")")) {
                    throw new IllegalArgumentException("missing )");
                }
                pos++;
                return v;
            }
            if ("null".equals(t)) {
                return null;
            }
            if (t.contains("@")) {
                Map<String, String> ref = new LinkedHashMap<>(cell);
                ref.putAll(refs(t));
                Object v = value(cube, cell(cube, ref), measure);
                return v instanceof BigDecimal ? (BigDecimal) v : null;
            }
            return new BigDecimal(t);
        }

        private boolean next(String... ops) {
            return pos < tokens.size() && Arrays.asList(ops).contains(tokens.get(pos));
        }

        private static BigDecimal apply(String op, BigDecimal a, BigDecimal b) {
            if (a == null && b == null) {
                return null;
            }
            a = a == null ? BigDecimal.ZERO : a;
            b = b == null ? BigDecimal.ZERO : b;
            switch (op) {
                case "+":
                    return a.add(b);
                case "-":
                    return a.subtract(b);
                case "*":
                    return a.multiply(b);
                default:
                    return b.signum() == 0 ? null : a.divide(b, MathContext.DECIMAL64);
            }
        }
    }
}
