/*
 * Stand-in for the PGQL parser library (not used here): the parser itself. It turns the text of
 * a query into the IR of oracle.pgql.lang.ir, as the translator in oracle.pg.rdbms.pgql expects it.
 *
 * Subset read (keywords are case-insensitive, names are case-sensitive):
 *
 *   [PATH p AS pattern [WHERE e]]*
 *   SELECT [DISTINCT] (* | e [AS a], ...)
 *   [FROM [g]]
 *   (MATCH pattern, ... [WHERE e]  |  WHERE item, ...)      -- the older form: patterns and filters
 *   [GROUP BY e [AS a], ...] [HAVING e]
 *   [ORDER BY e [ASC|DESC], ...] [LIMIT n|?] [OFFSET n|?] [;]
 *
 *   pattern:     vertex (connection vertex)*
 *   vertex:      (n) (n:L) (n:L1|L2) (:L) ()
 *   connection:  -[e:L]->  <-[e]-  -[e]-  <-[e]->  ->  <-  -
 *                paths -/:L+/->  <-/:L{1,3}/-  -/:L|M?/->, with the quantifiers * + ? {n} {m,n}
 *                {m,} {,n} or none (one hop); the label may name a PATH macro
 *   expressions, loosest first: OR; AND; NOT; = <> != < <= > >=; + -; * / %; unary - and +
 *   literals:    123 1.5 2e3 'text' (escapes \\ \n \t \r \b \f \' \" and '') TRUE FALSE
 *                DATE '2000-01-31' TIME '10:15:00[+01:00]' TIMESTAMP '2000-01-31 10:15:00[.123][+01:00]'
 *   primaries:   ? var var.prop f(args) pkg.f(args) COUNT(*) COUNT|MIN|MAX|SUM|AVG([DISTINCT] e)
 *                CAST(e AS type) EXISTS(subquery) (subquery) (e)
 *
 * What the IR gets (the contract of the translator):
 * - one QueryVertex / QueryEdge object per variable of a query block, matched by name; anonymous
 *   vertices, edges, paths and GROUP BY items get generated names that are unique in the whole
 *   query string and differ from every identifier written in it;
 * - edges normalised so that src -> dst is the stored direction ((a)<-[e]-(b) has src b, dst a);
 * - labels turned into has_label(var, 'L') constraints (alternatives OR-ed);
 * - WHERE split at top-level AND into separate constraints;
 * - references to SELECT and GROUP BY aliases are VarRefs to the ExpAsVar objects;
 * - bind variables numbered from 0 in text order over the whole string, subqueries included;
 * - string literals unescaped; property names as written;
 * - SELECT items without AS named after the variable (a), the property (a.name gives "name") or
 *   the text of the expression ("COUNT(*)"), made unique with a suffix _2, _3, ...;
 * - SELECT * expanded to the named variables of the pattern.
 *
 * Errors are thrown as IllegalArgumentException with the line and column of the fault.
 * The parser keeps no state between calls, so it is thread-safe.
 */
package oracle.pgql.lang;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.ir.Direction;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PathFindingGoal;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.Constant;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression;
import oracle.pgql.lang.ir.QueryExpression.ScalarSubquery;
import oracle.pgql.lang.ir.QueryExpression.Star;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;

/**
 * Parses a PGQL query into a {@link GraphQuery}. See the comment at the top of the file for the
 * subset that is read.
 */
public final class PgqlParser
{
  private PgqlParser()
  {
  }

  /**
   * Parses a query.
   *
   * @param query  the PGQL text
   * @return the IR of the query
   * @throws IllegalArgumentException  if the text is not a query of the subset; the message gives
   *         the line and column of the fault, e.g.
   *         "syntax error at line 1, column 15: expected MATCH but found 'MATHC'"
   */
  public static GraphQuery parse(String query)
  {
    if (query == null)
    {
      throw new IllegalArgumentException("syntax error: the query string is null");
    }
    List<Token> tokens = new Lexer(query).tokenize();
    RQuery raw = new Parser(query, tokens).parseStatement();
    Builder builder = new Builder(query, tokens);
    return builder.buildQuery(raw, null, Collections.<String, RMacro>emptyMap());
  }

  /* ============================================================================================
   * Errors
   * ============================================================================================ */

  private static IllegalArgumentException error(String src, int offset, String kind, String msg)
  {
    int line = 1;
    int col = 1;
    int end = Math.min(offset, src.length());
    for (int i = 0; i < end; i++)
    {
      char c = src.charAt(i);
      if (c == '\n')
      {
        line++;
        col = 1;
      }
      else if (c == '\r')
      {
        if (i + 1 < src.length() && src.charAt(i + 1) == '\n')
        {
          continue;
        }
        line++;
        col = 1;
      }
      else
      {
        col++;
      }
    }
    return new IllegalArgumentException(kind + " at line " + line + ", column " + col + ": " + msg);
  }

  private static IllegalArgumentException syntaxError(String src, int offset, String msg)
  {
    return error(src, offset, "syntax error", msg);
  }

  private static IllegalArgumentException semanticError(String src, int offset, String msg)
  {
    return error(src, offset, "semantic error", msg);
  }

  /* ============================================================================================
   * Lexer
   * ============================================================================================ */

  private static final int T_IDENT = 0;   // unquoted identifier or keyword
  private static final int T_QIDENT = 1;  // "quoted identifier"
  private static final int T_INT = 2;
  private static final int T_DEC = 3;
  private static final int T_STRING = 4;  // 'string literal'
  private static final int T_PUNCT = 5;
  private static final int T_EOF = 6;

  private static final class Token
  {
    final int kind;
    /** the source text of the token */
    final String text;
    /** identifier name, unescaped string, or punctuation */
    final String value;
    final int start;
    final int end;

    Token(int kind, String text, String value, int start, int end)
    {
      this.kind = kind;
      this.text = text;
      this.value = value;
      this.start = start;
      this.end = end;
    }

    String describe()
    {
      return kind == T_EOF ? "end of input" : "'" + text + "'";
    }
  }

  private static final class Lexer
  {
    private final String src;
    private final int len;
    private int pos;

    Lexer(String src)
    {
      this.src = src;
      this.len = src.length();
    }

    List<Token> tokenize()
    {
      List<Token> out = new ArrayList<Token>();
      while (true)
      {
        while (pos < len && Character.isWhitespace(src.charAt(pos)))
        {
          pos++;
        }
        if (pos >= len)
        {
          out.add(new Token(T_EOF, "", "", len, len));
          return out;
        }
        int start = pos;
        char c = src.charAt(pos);
        if (Character.isLetter(c) || c == '_')
        {
          while (pos < len && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_'))
          {
            pos++;
          }
          String t = src.substring(start, pos);
          out.add(new Token(T_IDENT, t, t, start, pos));
        }
        else if (Character.isDigit(c))
        {
          out.add(number(start));
        }
        else if (c == '\'')
        {
          out.add(string(start));
        }
        else if (c == '"')
        {
          out.add(quotedIdent(start));
        }
        else
        {
          String two = pos + 1 < len ? src.substring(pos, pos + 2) : "";
          if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">="))
          {
            pos += 2;
            out.add(new Token(T_PUNCT, two, two, start, pos));
          }
          else if ("()[]{},.:;?*+-/%=<>|".indexOf(c) >= 0)
          {
            pos++;
            String t = String.valueOf(c);
            out.add(new Token(T_PUNCT, t, t, start, pos));
          }
          else
          {
            throw syntaxError(src, start, "unexpected character '" + c + "'");
          }
        }
      }
    }

    private Token number(int start)
    {
      boolean dec = false;
      while (pos < len && Character.isDigit(src.charAt(pos)))
      {
        pos++;
      }
      if (pos + 1 < len && src.charAt(pos) == '.' && Character.isDigit(src.charAt(pos + 1)))
      {
        dec = true;
        pos++;
        while (pos < len && Character.isDigit(src.charAt(pos)))
        {
          pos++;
        }
      }
      if (pos < len && (src.charAt(pos) == 'e' || src.charAt(pos) == 'E'))
      {
        int p = pos + 1;
        if (p < len && (src.charAt(p) == '+' || src.charAt(p) == '-'))
        {
          p++;
        }
        if (p < len && Character.isDigit(src.charAt(p)))
        {
          dec = true;
          pos = p;
          while (pos < len && Character.isDigit(src.charAt(pos)))
          {
            pos++;
          }
        }
      }
      if (pos < len && (Character.isLetter(src.charAt(pos)) || src.charAt(pos) == '_'))
      {
        throw syntaxError(src, start, "malformed number '" + src.substring(start, pos + 1) + "'");
      }
      String t = src.substring(start, pos);
      return new Token(dec ? T_DEC : T_INT, t, t, start, pos);
    }

    private Token string(int start)
    {
      StringBuilder sb = new StringBuilder();
      pos++;
      while (true)
      {
        if (pos >= len)
        {
          throw syntaxError(src, start, "unterminated string literal");
        }
        char c = src.charAt(pos);
        if (c == '\'')
        {
          if (pos + 1 < len && src.charAt(pos + 1) == '\'')
          {
            sb.append('\'');
            pos += 2;
            continue;
          }
          pos++;
          break;
        }
        if (c == '\\')
        {
          if (pos + 1 >= len)
          {
            throw syntaxError(src, start, "unterminated string literal");
          }
          char e = src.charAt(pos + 1);
          switch (e)
          {
            case '\\': sb.append('\\'); break;
            case '\'': sb.append('\''); break;
            case '"': sb.append('"'); break;
            case 'n': sb.append('\n'); break;
            case 't': sb.append('\t'); break;
            case 'r': sb.append('\r'); break;
            case 'b': sb.append('\b'); break;
            case 'f': sb.append('\f'); break;
            default:
              throw syntaxError(src, pos, "invalid escape sequence '\\" + e + "' in string literal");
          }
          pos += 2;
          continue;
        }
        sb.append(c);
        pos++;
      }
      return new Token(T_STRING, src.substring(start, pos), sb.toString(), start, pos);
    }

    /** "..." : the value is the text between the quotes, with "" read as " and \x kept as is. */
    private Token quotedIdent(int start)
    {
      StringBuilder sb = new StringBuilder();
      pos++;
      while (true)
      {
        if (pos >= len)
        {
          throw syntaxError(src, start, "unterminated quoted identifier");
        }
        char c = src.charAt(pos);
        if (c == '"')
        {
          if (pos + 1 < len && src.charAt(pos + 1) == '"')
          {
            sb.append('"');
            pos += 2;
            continue;
          }
          pos++;
          break;
        }
        if (c == '\\' && pos + 1 < len)
        {
          sb.append(c).append(src.charAt(pos + 1));
          pos += 2;
          continue;
        }
        sb.append(c);
        pos++;
      }
      if (sb.length() == 0)
      {
        throw syntaxError(src, start, "empty quoted identifier");
      }
      return new Token(T_QIDENT, src.substring(start, pos), sb.toString(), start, pos);
    }
  }

  /* ============================================================================================
   * Raw syntax tree (names not yet resolved)
   * ============================================================================================ */

  private static final int DIR_OUT = 0;
  private static final int DIR_IN = 1;
  private static final int DIR_ANY = 2;

  private static final class RQuery
  {
    Token startTok;
    final List<RMacro> macros = new ArrayList<RMacro>();
    boolean distinct;
    Token starTok;                                     // SELECT *
    final List<RItem> select = new ArrayList<RItem>();
    String graphName;
    final List<RChain> chains = new ArrayList<RChain>();
    final List<Node> where = new ArrayList<Node>();    // conjuncts (WHERE e, or the older items)
    List<RItem> groupBy;                               // null when absent
    Node having;
    final List<RItem> orderBy = new ArrayList<RItem>();
    Node limit;
    Node offset;
  }

  private static final class RMacro
  {
    Token nameTok;
    String name;
    RChain chain;
    Node where;
  }

  private static final class RItem
  {
    Node exp;
    String alias;
    Token aliasTok;
    boolean ascending = true;
  }

  private static final class RChain
  {
    final List<RVertex> vertices = new ArrayList<RVertex>();
    final List<RConn> conns = new ArrayList<RConn>();
  }

  private static final class RVertex
  {
    Token tok;
    String name;
    Token nameTok;
    final List<String> labels = new ArrayList<String>();
  }

  private static final class RConn
  {
    Token tok;
    boolean path;
    String name;
    Token nameTok;
    final List<String> labels = new ArrayList<String>();
    int dir;
    long minHops = 1;
    long maxHops = 1;   // <= 0: unbounded
  }

  // expression node kinds
  private static final int N_VAR = 0;
  private static final int N_PROP = 1;
  private static final int N_BIND = 2;
  private static final int N_INT = 3;
  private static final int N_DEC = 4;
  private static final int N_STR = 5;
  private static final int N_BOOL = 6;
  private static final int N_DATE = 7;
  private static final int N_TIME = 8;
  private static final int N_TIMETZ = 9;
  private static final int N_TS = 10;
  private static final int N_TSTZ = 11;
  private static final int N_NEG = 12;
  private static final int N_NOT = 13;
  private static final int N_ADD = 14;
  private static final int N_SUB = 15;
  private static final int N_MUL = 16;
  private static final int N_DIV = 17;
  private static final int N_MOD = 18;
  private static final int N_AND = 19;
  private static final int N_OR = 20;
  private static final int N_EQ = 21;
  private static final int N_NE = 22;
  private static final int N_GT = 23;
  private static final int N_GE = 24;
  private static final int N_LT = 25;
  private static final int N_LE = 26;
  private static final int N_FUNC = 27;
  private static final int N_AGGR = 28;
  private static final int N_STAR = 29;
  private static final int N_CAST = 30;
  private static final int N_EXISTS = 31;
  private static final int N_SUBQ = 32;

  private static final class Node
  {
    final int kind;
    final Token tok;     // where errors about this node point
    int start;           // source span, used to name unaliased SELECT items
    int end;
    String name;         // variable, function, aggregate or type name
    String name2;        // property name, or package of a function
    boolean distinct;
    Object value;        // literal value, or Integer bind index
    RQuery query;        // EXISTS / scalar subquery
    final List<Node> kids = new ArrayList<Node>(2);

    Node(int kind, Token tok)
    {
      this.kind = kind;
      this.tok = tok;
      this.start = tok.start;
      this.end = tok.end;
    }
  }

  /* ============================================================================================
   * Parser: tokens -> raw tree
   * ============================================================================================ */

  private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList(
    "SELECT", "FROM", "MATCH", "WHERE", "GROUP", "BY", "HAVING", "ORDER", "LIMIT", "OFFSET", "AS",
    "AND", "OR", "NOT", "DISTINCT", "ASC", "DESC", "TRUE", "FALSE", "EXISTS"));

  private static final Set<String> AGGREGATES = new HashSet<String>(Arrays.asList(
    "COUNT", "MIN", "MAX", "SUM", "AVG"));

  private static final class Parser
  {
    private final String src;
    private final List<Token> toks;
    private int pos;
    private int bindCount;

    Parser(String src, List<Token> toks)
    {
      this.src = src;
      this.toks = toks;
    }

    /* ---------- token helpers ---------- */

    private Token peek()
    {
      return toks.get(pos);
    }

    private Token peek(int k)
    {
      int i = Math.min(pos + k, toks.size() - 1);
      return toks.get(i);
    }

    private Token next()
    {
      Token t = toks.get(pos);
      if (t.kind != T_EOF)
      {
        pos++;
      }
      return t;
    }

    private static boolean isKw(Token t, String kw)
    {
      return t.kind == T_IDENT && t.text.equalsIgnoreCase(kw);
    }

    private static boolean isP(Token t, String p)
    {
      return t.kind == T_PUNCT && t.text.equals(p);
    }

    private static boolean isReserved(Token t)
    {
      return t.kind == T_IDENT && RESERVED.contains(t.text.toUpperCase(Locale.ROOT));
    }

    /** an identifier usable as a name: unquoted and not reserved, or quoted */
    private static boolean isName(Token t)
    {
      return (t.kind == T_IDENT && !isReserved(t)) || t.kind == T_QIDENT;
    }

    private boolean acceptKw(String kw)
    {
      if (isKw(peek(), kw))
      {
        next();
        return true;
      }
      return false;
    }

    private boolean acceptP(String p)
    {
      if (isP(peek(), p))
      {
        next();
        return true;
      }
      return false;
    }

    private Token expectKw(String kw)
    {
      if (!isKw(peek(), kw))
      {
        throw expected(kw);
      }
      return next();
    }

    private Token expectP(String p)
    {
      if (!isP(peek(), p))
      {
        throw expected("'" + p + "'");
      }
      return next();
    }

    private IllegalArgumentException expected(String what)
    {
      Token t = peek();
      return syntaxError(src, t.start, "expected " + what + " but found " + t.describe());
    }

    private String expectName(String what)
    {
      Token t = peek();
      if (!isName(t))
      {
        throw expected(what);
      }
      next();
      return nameValue(t);
    }

    private String nameValue(Token t)
    {
      if (t.kind == T_QIDENT)
      {
        return unescapeName(t);
      }
      return t.value;
    }

    /** names of variables, aliases and labels: \x escapes in quoted identifiers are read */
    private String unescapeName(Token t)
    {
      String v = t.value;
      if (v.indexOf('\\') < 0)
      {
        return v;
      }
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < v.length(); i++)
      {
        char c = v.charAt(i);
        if (c == '\\' && i + 1 < v.length())
        {
          char e = v.charAt(++i);
          switch (e)
          {
            case 'n': sb.append('\n'); break;
            case 't': sb.append('\t'); break;
            case 'r': sb.append('\r'); break;
            case 'b': sb.append('\b'); break;
            case 'f': sb.append('\f'); break;
            default: sb.append(e); break;
          }
        }
        else
        {
          sb.append(c);
        }
      }
      return sb.toString();
    }

    /** true if a clause keyword, ')' , ';' or the end follows: a place where an item list ends */
    private boolean atClauseEnd(Token t)
    {
      return t.kind == T_EOF || isP(t, ")") || isP(t, ";") || isP(t, ",") || isKw(t, "GROUP")
        || isKw(t, "HAVING") || isKw(t, "ORDER") || isKw(t, "LIMIT") || isKw(t, "OFFSET")
        || isKw(t, "WHERE") || isKw(t, "SELECT") || isKw(t, "PATH");
    }

    /* ---------- query structure ---------- */

    RQuery parseStatement()
    {
      RQuery q = parseQuery();
      acceptP(";");
      if (peek().kind != T_EOF)
      {
        throw expected("end of input");
      }
      return q;
    }

    private boolean atMacro()
    {
      return isKw(peek(), "PATH") && isName(peek(1)) && isKw(peek(2), "AS");
    }

    private RQuery parseQuery()
    {
      RQuery q = new RQuery();
      q.startTok = peek();
      while (atMacro())
      {
        q.macros.add(parseMacro());
      }
      expectKw("SELECT");
      if (acceptKw("DISTINCT"))
      {
        q.distinct = true;
      }
      if (isP(peek(), "*"))
      {
        q.starTok = next();
      }
      else
      {
        do
        {
          RItem it = new RItem();
          it.exp = parseExpr();
          if (acceptKw("AS"))
          {
            it.aliasTok = peek();
            it.alias = expectName("an alias name");
          }
          q.select.add(it);
        }
        while (acceptP(","));
      }

      boolean from = false;
      if (acceptKw("FROM"))
      {
        from = true;
        Token t = peek();
        if (!isKw(t, "MATCH"))
        {
          if (isName(t) && (isKw(peek(1), "MATCH") || isKw(peek(1), "WHERE")))
          {
            q.graphName = nameValue(next());
          }
          else
          {
            throw expected("MATCH");
          }
        }
      }

      if (acceptKw("MATCH"))
      {
        do
        {
          q.chains.add(parseChain());
        }
        while (acceptP(","));
        if (acceptKw("WHERE"))
        {
          q.where.add(parseExpr());
        }
      }
      else if (acceptKw("WHERE"))
      {
        parseOlderWhere(q);
      }
      else
      {
        throw expected(from ? "MATCH" : "FROM or MATCH");
      }

      boolean haveLimit = false;
      boolean haveOffset = false;
      if (acceptKw("GROUP"))
      {
        expectKw("BY");
        q.groupBy = new ArrayList<RItem>();
        do
        {
          RItem it = new RItem();
          it.exp = parseExpr();
          if (acceptKw("AS"))
          {
            it.aliasTok = peek();
            it.alias = expectName("an alias name");
          }
          q.groupBy.add(it);
        }
        while (acceptP(","));
      }
      if (acceptKw("HAVING"))
      {
        q.having = parseExpr();
      }
      if (acceptKw("ORDER"))
      {
        expectKw("BY");
        do
        {
          RItem it = new RItem();
          if ((isKw(peek(), "ASC") || isKw(peek(), "DESC")) && isP(peek(1), "("))
          {
            it.ascending = isKw(next(), "ASC");
            expectP("(");
            it.exp = parseExpr();
            expectP(")");
          }
          else
          {
            it.exp = parseExpr();
            if (acceptKw("DESC"))
            {
              it.ascending = false;
            }
            else
            {
              acceptKw("ASC");
            }
          }
          q.orderBy.add(it);
        }
        while (acceptP(","));
      }
      while (true)
      {
        if (!haveLimit && acceptKw("LIMIT"))
        {
          haveLimit = true;
          q.limit = parseLimitValue("LIMIT");
        }
        else if (!haveOffset && acceptKw("OFFSET"))
        {
          haveOffset = true;
          q.offset = parseLimitValue("OFFSET");
        }
        else
        {
          break;
        }
      }
      return q;
    }

    private Node parseLimitValue(String clause)
    {
      Token t = peek();
      if (t.kind == T_INT)
      {
        next();
        Node n = new Node(N_INT, t);
        n.value = parseLong(t, t.text);
        return n;
      }
      if (isP(t, "?"))
      {
        next();
        Node n = new Node(N_BIND, t);
        n.value = Integer.valueOf(bindCount++);
        return n;
      }
      throw expected("an integer or '?' after " + clause);
    }

    private RMacro parseMacro()
    {
      expectKw("PATH");
      RMacro m = new RMacro();
      m.nameTok = peek();
      m.name = expectName("a path name");
      expectKw("AS");
      m.chain = parseChain();
      if (acceptKw("WHERE"))
      {
        m.where = parseExpr();
      }
      return m;
    }

    /** WHERE item, item, ... where each item is a pattern or a filter (the form without MATCH) */
    private void parseOlderWhere(RQuery q)
    {
      do
      {
        RChain chain = null;
        if (isP(peek(), "("))
        {
          chain = tryChain();
        }
        if (chain != null)
        {
          q.chains.add(chain);
        }
        else
        {
          q.where.add(parseExpr());
        }
      }
      while (acceptP(","));
    }

    private RChain tryChain()
    {
      int savePos = pos;
      int saveBind = bindCount;
      try
      {
        RChain c = parseChain();
        if (atClauseEnd(peek()))
        {
          return c;
        }
      }
      catch (IllegalArgumentException ex)
      {
        // not a pattern: read it again as an expression
      }
      pos = savePos;
      bindCount = saveBind;
      return null;
    }

    /* ---------- patterns ---------- */

    private RChain parseChain()
    {
      RChain c = new RChain();
      c.vertices.add(parseVertex());
      while (isP(peek(), "-") || (isP(peek(), "<") && isP(peek(1), "-")))
      {
        c.conns.add(parseConnection());
        c.vertices.add(parseVertex());
      }
      return c;
    }

    private RVertex parseVertex()
    {
      RVertex v = new RVertex();
      v.tok = expectP("(");
      if (isName(peek()))
      {
        v.nameTok = peek();
        v.name = nameValue(next());
      }
      if (acceptP(":"))
      {
        parseLabels(v.labels);
      }
      if (!isP(peek(), ")"))
      {
        throw expected(v.name == null && v.labels.isEmpty() ? "a variable name, ':' or ')'" : "')'");
      }
      next();
      return v;
    }

    private void parseLabels(List<String> labels)
    {
      do
      {
        Token t = peek();
        if (t.kind == T_IDENT)
        {
          labels.add(t.value);
        }
        else if (t.kind == T_QIDENT)
        {
          labels.add(unescapeName(t));
        }
        else if (t.kind == T_STRING)
        {
          labels.add(t.value);
        }
        else
        {
          throw expected("a label");
        }
        next();
      }
      while (acceptP("|"));
    }

    private RConn parseConnection()
    {
      RConn c = new RConn();
      c.tok = peek();
      boolean left = false;
      if (acceptP("<"))
      {
        left = true;
      }
      expectP("-");
      if (acceptP("["))
      {
        if (isName(peek()))
        {
          c.nameTok = peek();
          c.name = nameValue(next());
        }
        if (acceptP(":"))
        {
          parseLabels(c.labels);
        }
        if (!isP(peek(), "]"))
        {
          throw expected(c.name == null && c.labels.isEmpty() ? "a variable name, ':' or ']'" : "']'");
        }
        next();
        expectP("-");
      }
      else if (acceptP("/"))
      {
        c.path = true;
        if (isName(peek()))
        {
          c.nameTok = peek();
          c.name = nameValue(next());
        }
        if (acceptP(":"))
        {
          parseLabels(c.labels);
        }
        parseQuantifier(c);
        expectP("/");
        expectP("-");
      }
      // else a bare arrow: '->', '<-' or '-'
      boolean right = acceptP(">");
      c.dir = right && !left ? DIR_OUT : (left && !right ? DIR_IN : DIR_ANY);
      return c;
    }

    private void parseQuantifier(RConn c)
    {
      Token t = peek();
      if (acceptP("*"))
      {
        c.minHops = 0;
        c.maxHops = -1;
      }
      else if (acceptP("+"))
      {
        c.minHops = 1;
        c.maxHops = -1;
      }
      else if (acceptP("?"))
      {
        c.minHops = 0;
        c.maxHops = 1;
      }
      else if (acceptP("{"))
      {
        long min = 0;
        long max = -1;
        boolean haveMin = false;
        if (peek().kind == T_INT)
        {
          min = parseLong(peek(), next().text);
          haveMin = true;
        }
        if (acceptP(","))
        {
          if (peek().kind == T_INT)
          {
            max = parseLong(peek(), next().text);
          }
          else if (!haveMin)
          {
            throw expected("an integer");
          }
        }
        else if (haveMin)
        {
          max = min;
        }
        else
        {
          throw expected("an integer");
        }
        expectP("}");
        if (max == 0 || (max > 0 && max < min))
        {
          throw syntaxError(src, t.start, "invalid number of hops {" + min + ","
            + (max < 0 ? "" : Long.toString(max)) + "}");
        }
        c.minHops = min;
        c.maxHops = max;
      }
      else
      {
        c.minHops = 1;
        c.maxHops = 1;
      }
    }

    /* ---------- expressions ---------- */

    private Node parseExpr()
    {
      return parseOr();
    }

    private Node binary(int kind, Token opTok, Node l, Node r)
    {
      Node n = new Node(kind, opTok);
      n.kids.add(l);
      n.kids.add(r);
      n.start = l.start;
      n.end = r.end;
      return n;
    }

    private Node parseOr()
    {
      Node l = parseAnd();
      while (isKw(peek(), "OR"))
      {
        Token op = next();
        l = binary(N_OR, op, l, parseAnd());
      }
      return l;
    }

    private Node parseAnd()
    {
      Node l = parseNot();
      while (isKw(peek(), "AND"))
      {
        Token op = next();
        l = binary(N_AND, op, l, parseNot());
      }
      return l;
    }

    private Node parseNot()
    {
      if (isKw(peek(), "NOT"))
      {
        Token op = next();
        Node e = parseNot();
        Node n = new Node(N_NOT, op);
        n.kids.add(e);
        n.end = e.end;
        return n;
      }
      return parseRel();
    }

    private Node parseRel()
    {
      Node l = parseAdd();
      Token t = peek();
      int kind = -1;
      if (t.kind == T_PUNCT)
      {
        String p = t.text;
        if (p.equals("="))
        {
          kind = N_EQ;
        }
        else if (p.equals("<>") || p.equals("!="))
        {
          kind = N_NE;
        }
        else if (p.equals("<"))
        {
          kind = N_LT;
        }
        else if (p.equals("<="))
        {
          kind = N_LE;
        }
        else if (p.equals(">"))
        {
          kind = N_GT;
        }
        else if (p.equals(">="))
        {
          kind = N_GE;
        }
      }
      if (kind < 0)
      {
        return l;
      }
      next();
      return binary(kind, t, l, parseAdd());
    }

    private Node parseAdd()
    {
      Node l = parseMul();
      while (isP(peek(), "+") || isP(peek(), "-"))
      {
        Token op = next();
        l = binary(op.text.equals("+") ? N_ADD : N_SUB, op, l, parseMul());
      }
      return l;
    }

    private Node parseMul()
    {
      Node l = parseUnary();
      while (isP(peek(), "*") || isP(peek(), "/") || isP(peek(), "%"))
      {
        Token op = next();
        int kind = op.text.equals("*") ? N_MUL : (op.text.equals("/") ? N_DIV : N_MOD);
        l = binary(kind, op, l, parseUnary());
      }
      return l;
    }

    private Node parseUnary()
    {
      Token t = peek();
      if (isP(t, "-"))
      {
        next();
        Token lit = peek();
        if (lit.kind == T_INT)
        {
          next();
          Node n = new Node(N_INT, lit);
          n.value = parseLong(t, "-" + lit.text);
          n.start = t.start;
          return n;
        }
        if (lit.kind == T_DEC)
        {
          next();
          Node n = new Node(N_DEC, lit);
          n.value = Double.valueOf(-Double.parseDouble(lit.text));
          n.start = t.start;
          return n;
        }
        Node e = parseUnary();
        Node n = new Node(N_NEG, t);
        n.kids.add(e);
        n.end = e.end;
        return n;
      }
      if (isP(t, "+"))
      {
        next();
        Node e = parseUnary();
        e.start = t.start;
        return e;
      }
      return parsePrimary();
    }

    private Long parseLong(Token t, String text)
    {
      try
      {
        return Long.valueOf(text);
      }
      catch (NumberFormatException ex)
      {
        throw syntaxError(src, t.start, "integer literal out of range: " + text);
      }
    }

    private boolean atSubquery()
    {
      return isKw(peek(), "SELECT") || atMacro();
    }

    private Node parsePrimary()
    {
      Token t = peek();
      switch (t.kind)
      {
        case T_INT:
        {
          next();
          Node n = new Node(N_INT, t);
          n.value = parseLong(t, t.text);
          return n;
        }
        case T_DEC:
        {
          next();
          Node n = new Node(N_DEC, t);
          n.value = Double.valueOf(t.text);
          return n;
        }
        case T_STRING:
        {
          next();
          Node n = new Node(N_STR, t);
          n.value = t.value;
          return n;
        }
        case T_QIDENT:
          return parseNameExpr();
        case T_IDENT:
          return parseIdentExpr();
        case T_PUNCT:
          if (t.text.equals("?"))
          {
            next();
            Node n = new Node(N_BIND, t);
            n.value = Integer.valueOf(bindCount++);
            return n;
          }
          if (t.text.equals("("))
          {
            next();
            if (atSubquery())
            {
              Node n = new Node(N_SUBQ, t);
              n.query = parseQuery();
              n.end = expectP(")").end;
              return n;
            }
            Node e = parseExpr();
            Token rp = expectP(")");
            e.start = t.start;
            e.end = rp.end;
            return e;
          }
          break;
        default:
          break;
      }
      throw expected("an expression");
    }

    private Node parseIdentExpr()
    {
      Token t = peek();
      String up = t.text.toUpperCase(Locale.ROOT);
      Token t1 = peek(1);
      if (up.equals("TRUE") || up.equals("FALSE"))
      {
        next();
        Node n = new Node(N_BOOL, t);
        n.value = Boolean.valueOf(up.equals("TRUE"));
        return n;
      }
      if ((up.equals("DATE") || up.equals("TIME") || up.equals("TIMESTAMP")) && t1.kind == T_STRING)
      {
        next();
        next();
        Node n = dateTimeLiteral(up, t, t1);
        n.end = t1.end;
        return n;
      }
      if (up.equals("EXISTS") && isP(t1, "("))
      {
        next();
        next();
        Node n = new Node(N_EXISTS, t);
        if (!atSubquery())
        {
          throw expected("SELECT");
        }
        n.query = parseQuery();
        n.end = expectP(")").end;
        return n;
      }
      if (up.equals("CAST") && isP(t1, "("))
      {
        next();
        next();
        Node n = new Node(N_CAST, t);
        n.kids.add(parseExpr());
        expectKw("AS");
        n.name = parseTypeName();
        n.end = expectP(")").end;
        return n;
      }
      if (AGGREGATES.contains(up) && isP(t1, "("))
      {
        next();
        next();
        Node n = new Node(N_AGGR, t);
        n.name = up;
        if (up.equals("COUNT") && isP(peek(), "*"))
        {
          n.kids.add(new Node(N_STAR, next()));
        }
        else
        {
          if (acceptKw("DISTINCT"))
          {
            n.distinct = true;
          }
          n.kids.add(parseExpr());
        }
        n.end = expectP(")").end;
        return n;
      }
      if (isP(t1, "("))
      {
        next();
        next();
        Node n = new Node(N_FUNC, t);
        n.name = t.value;
        parseArgs(n);
        return n;
      }
      if (isReserved(t))
      {
        throw expected("an expression");
      }
      return parseNameExpr();
    }

    /** var, var.prop, or pkg.f(args) */
    private Node parseNameExpr()
    {
      Token t = next();
      String name = nameValue(t);
      if (isP(peek(), "."))
      {
        next();
        Token p = peek();
        if (p.kind != T_IDENT && p.kind != T_QIDENT)
        {
          throw expected("a property name");
        }
        next();
        if (p.kind == T_IDENT && isP(peek(), "("))
        {
          next();
          Node n = new Node(N_FUNC, p);
          n.name = p.value;
          n.name2 = name;
          n.start = t.start;
          parseArgs(n);
          return n;
        }
        Node n = new Node(N_PROP, t);
        n.name = name;
        n.name2 = p.value;   // as written (the translator unescapes it)
        n.end = p.end;
        return n;
      }
      Node n = new Node(N_VAR, t);
      n.name = name;
      return n;
    }

    private void parseArgs(Node n)
    {
      if (!isP(peek(), ")"))
      {
        do
        {
          n.kids.add(parseExpr());
        }
        while (acceptP(","));
      }
      n.end = expectP(")").end;
    }

    private String parseTypeName()
    {
      Token first = peek();
      StringBuilder sb = new StringBuilder();
      while (peek().kind == T_IDENT)
      {
        if (sb.length() > 0)
        {
          sb.append(' ');
        }
        sb.append(next().text.toUpperCase(Locale.ROOT));
      }
      if (sb.length() == 0)
      {
        throw expected("a type name");
      }
      String type = sb.toString();
      if (type.equals("INTEGER"))
      {
        type = "INT";
      }
      else if (type.equals("TIMESTAMP WITH TIME ZONE"))
      {
        type = "TIMESTAMP WITH TIMEZONE";
      }
      else if (type.equals("TIME WITH TIME ZONE"))
      {
        type = "TIME WITH TIMEZONE";
      }
      if (!CAST_TYPES.contains(type))
      {
        throw syntaxError(src, first.start, "unknown type '" + type + "' in CAST");
      }
      return type;
    }

    private Node dateTimeLiteral(String kind, Token kwTok, Token strTok)
    {
      String v = strTok.value.trim();
      try
      {
        if (kind.equals("DATE"))
        {
          Node n = new Node(N_DATE, kwTok);
          n.value = LocalDate.parse(v);
          return n;
        }
        if (kind.equals("TIME"))
        {
          if (hasOffset(v, false))
          {
            Node n = new Node(N_TIMETZ, kwTok);
            n.value = OffsetTime.parse(v);
            return n;
          }
          Node n = new Node(N_TIME, kwTok);
          n.value = LocalTime.parse(v);
          return n;
        }
        String iso = v.replaceFirst("^(\\d+-\\d+-\\d+) +", "$1T");
        if (hasOffset(iso, true))
        {
          Node n = new Node(N_TSTZ, kwTok);
          n.value = OffsetDateTime.parse(iso);
          return n;
        }
        Node n = new Node(N_TS, kwTok);
        n.value = LocalDateTime.parse(iso);
        return n;
      }
      catch (DateTimeParseException ex)
      {
        throw syntaxError(src, strTok.start, "invalid " + kind + " literal '" + strTok.value + "'");
      }
    }

    /** true if a time or timestamp text ends in Z or +hh:mm / -hh:mm */
    private static boolean hasOffset(String v, boolean timestamp)
    {
      int t = timestamp ? v.indexOf('T') : 0;
      if (t < 0)
      {
        return false;
      }
      String time = v.substring(t);
      return time.endsWith("Z") || time.indexOf('+') >= 0 || time.indexOf('-') >= 0;
    }
  }

  private static final Set<String> CAST_TYPES = new HashSet<String>(Arrays.asList(
    "STRING", "INT", "LONG", "FLOAT", "DOUBLE", "BOOLEAN", "DATE", "TIME", "TIMESTAMP",
    "TIME WITH TIMEZONE", "TIMESTAMP WITH TIMEZONE"));

  /* ============================================================================================
   * Builder: raw tree -> IR, with name resolution
   * ============================================================================================ */

  /** the pattern variables of one query block, with the block around it (for subqueries) */
  private static final class Scope
  {
    final Scope parent;
    final Map<String, QueryVariable> vars = new LinkedHashMap<String, QueryVariable>();

    Scope(Scope parent)
    {
      this.parent = parent;
    }

    QueryVariable lookup(String name)
    {
      for (Scope s = this; s != null; s = s.parent)
      {
        QueryVariable v = s.vars.get(name);
        if (v != null)
        {
          return v;
        }
      }
      return null;
    }
  }

  /** how names are resolved in one clause */
  private static final class Ctx
  {
    final Scope scope;
    final Map<String, RMacro> macros;
    /** aliases looked up before the pattern variables, first map first; may be empty */
    final List<Map<String, ExpAsVar>> aliases;
    final boolean aggregatesAllowed;
    final String clause;
    boolean inAggregate;

    Ctx(Scope scope, Map<String, RMacro> macros, List<Map<String, ExpAsVar>> aliases,
      boolean aggregatesAllowed, String clause)
    {
      this.scope = scope;
      this.macros = macros;
      this.aliases = aliases;
      this.aggregatesAllowed = aggregatesAllowed;
      this.clause = clause;
    }

    ExpAsVar alias(String name)
    {
      for (Map<String, ExpAsVar> m : aliases)
      {
        ExpAsVar e = m.get(name);
        if (e != null)
        {
          return e;
        }
      }
      return null;
    }
  }

  private static final class Builder
  {
    private final String src;
    /** every identifier of the text and every generated name, lower-cased */
    private final Set<String> taken = new HashSet<String>();
    private int counter;

    Builder(String src, List<Token> tokens)
    {
      this.src = src;
      for (Token t : tokens)
      {
        if (t.kind == T_IDENT || t.kind == T_QIDENT)
        {
          taken.add(t.value.toLowerCase(Locale.ROOT));
        }
      }
    }

    private String fresh(String prefix)
    {
      String n;
      do
      {
        n = prefix + (++counter);
      }
      while (taken.contains(n.toLowerCase(Locale.ROOT)));
      taken.add(n.toLowerCase(Locale.ROOT));
      return n;
    }

    private IllegalArgumentException err(Token t, String msg)
    {
      return semanticError(src, t.start, msg);
    }

    /* ---------- query blocks ---------- */

    GraphQuery buildQuery(RQuery q, Scope parent, Map<String, RMacro> outerMacros)
    {
      Map<String, RMacro> macros = new HashMap<String, RMacro>(outerMacros);
      Set<String> local = new HashSet<String>();
      for (RMacro m : q.macros)
      {
        if (!local.add(m.name))
        {
          throw err(m.nameTok, "path '" + m.name + "' is defined twice");
        }
        macros.put(m.name, m);
      }

      // MATCH
      Scope scope = new Scope(parent);
      GraphPattern gp = new GraphPattern();
      for (RChain c : q.chains)
      {
        buildChain(c, scope, gp.getVertices(), gp.getConnections(), gp.getConstraints(), macros);
      }
      List<Map<String, ExpAsVar>> none = Collections.emptyList();

      // WHERE
      Ctx whereCtx = new Ctx(scope, macros, none, false, "WHERE");
      for (Node w : q.where)
      {
        splitAnd(expr(w, whereCtx), gp.getConstraints());
      }

      // names of the explicit SELECT aliases
      Map<String, RItem> selectAliases = new LinkedHashMap<String, RItem>();
      for (RItem it : q.select)
      {
        if (it.alias != null)
        {
          checkAliasText(it);
          if (selectAliases.put(it.alias, it) != null)
          {
            throw err(it.aliasTok, "duplicate alias '" + it.alias + "' in SELECT");
          }
        }
      }

      // GROUP BY
      GroupBy groupBy = null;
      Map<String, ExpAsVar> gbAliases = new LinkedHashMap<String, ExpAsVar>();
      Map<String, Node> gbRaw = new HashMap<String, Node>();
      Set<String> gbNames = new HashSet<String>();
      if (q.groupBy != null)
      {
        Ctx gbCtx = new Ctx(scope, macros, none, false, "GROUP BY");
        List<ExpAsVar> elems = new ArrayList<ExpAsVar>();
        for (RItem it : q.groupBy)
        {
          QueryExpression e = expr(it.exp, gbCtx);
          ExpAsVar eav;
          if (it.alias != null)
          {
            checkAliasText(it);
            if (gbNames.contains(it.alias))
            {
              throw err(it.aliasTok, "duplicate alias '" + it.alias + "' in GROUP BY");
            }
            checkAliasTarget(it, e, scope);
            eav = new ExpAsVar(e, it.alias, false);
            gbAliases.put(it.alias, eav);
          }
          else if (it.exp.kind == N_VAR && !selectAliases.containsKey(it.exp.name)
            && !gbNames.contains(it.exp.name))
          {
            // GROUP BY a: the name a now stands for the group key
            eav = new ExpAsVar(e, it.exp.name, true);
            gbAliases.put(it.exp.name, eav);
          }
          else
          {
            eav = new ExpAsVar(e, fresh("anon_g"), true);
          }
          gbNames.add(eav.getName());
          gbRaw.put(eav.getName(), it.exp);
          elems.add(eav);
        }
        groupBy = new GroupBy(elems);
      }

      // SELECT
      List<ExpAsVar> projection = new ArrayList<ExpAsVar>();
      Map<String, ExpAsVar> selAliasMap = new LinkedHashMap<String, ExpAsVar>();
      if (q.starTok != null)
      {
        expandStar(q, scope, parent, projection);
      }
      else
      {
        List<Map<String, ExpAsVar>> selAliases = new ArrayList<Map<String, ExpAsVar>>();
        selAliases.add(gbAliases);
        Ctx selCtx = new Ctx(scope, macros, selAliases, true, "SELECT");
        Set<String> used = new HashSet<String>();
        for (RItem it : q.select)
        {
          QueryExpression e = expr(it.exp, selCtx);
          ExpAsVar eav;
          if (it.alias != null)
          {
            ExpAsVar gb = gbAliases.get(it.alias);
            if (gbNames.contains(it.alias) && !(gb != null && isRefTo(e, gb))
              && !sameRaw(it.exp, gbRaw.get(it.alias)))
            {
              throw err(it.aliasTok, "alias '" + it.alias + "' is also a GROUP BY alias");
            }
            checkAliasTarget(it, e, scope);
            eav = new ExpAsVar(e, it.alias, false);
            selAliasMap.put(it.alias, eav);
          }
          else
          {
            String name = deriveName(it.exp, e, selectAliases.keySet(), used, gbAliases, gbNames);
            eav = new ExpAsVar(e, name, true);
          }
          used.add(eav.getName());
          projection.add(eav);
        }
      }

      // HAVING
      QueryExpression having = null;
      List<Map<String, ExpAsVar>> laterAliases = new ArrayList<Map<String, ExpAsVar>>();
      laterAliases.add(selAliasMap);
      laterAliases.add(gbAliases);
      if (q.having != null)
      {
        having = expr(q.having, new Ctx(scope, macros, laterAliases, true, "HAVING"));
      }

      // ORDER BY
      List<OrderByElem> order = new ArrayList<OrderByElem>();
      Ctx obCtx = new Ctx(scope, macros, laterAliases, true, "ORDER BY");
      for (RItem it : q.orderBy)
      {
        order.add(new OrderByElem(expr(it.exp, obCtx), it.ascending));
      }

      QueryExpression limit = q.limit == null ? null : limitValue(q.limit);
      QueryExpression offset = q.offset == null ? null : limitValue(q.offset);

      return new GraphQuery(new Projection(q.distinct, projection), q.graphName, gp, groupBy,
        having, new OrderBy(order), limit, offset);
    }

    private QueryExpression limitValue(Node n)
    {
      if (n.kind == N_BIND)
      {
        return new BindVariable(((Integer) n.value).intValue());
      }
      return new Constant.ConstInteger(((Long) n.value).longValue());
    }

    private void checkAliasText(RItem it)
    {
      if (it.alias.indexOf('"') >= 0 || it.alias.indexOf('\0') >= 0)
      {
        throw err(it.aliasTok, "an alias must not contain '\"'");
      }
    }

    /** an alias that names another variable of the pattern must not stand for a different one */
    private void checkAliasTarget(RItem it, QueryExpression e, Scope scope)
    {
      QueryVariable v = scope.lookup(it.alias);
      if (v != null && e.getExpType() == ExpressionType.VARREF
        && ((VarRef) e).getVariable() != v
        && ((VarRef) e).getVariable().getVariableType() != QueryVariable.VariableType.EXP_AS_VAR)
      {
        throw err(it.aliasTok, "alias '" + it.alias + "' is the name of another variable");
      }
    }

    /** true if two raw expressions are written alike (subqueries never are) */
    private static boolean sameRaw(Node a, Node b)
    {
      if (a == null || b == null || a.kind != b.kind || a.distinct != b.distinct
        || a.query != null || b.query != null || a.kids.size() != b.kids.size())
      {
        return false;
      }
      if ((a.name == null ? b.name != null : !a.name.equals(b.name))
        || (a.name2 == null ? b.name2 != null : !a.name2.equals(b.name2)))
      {
        return false;
      }
      if (a.kind == N_BIND || (a.value == null ? b.value != null : !a.value.equals(b.value)))
      {
        return false;
      }
      for (int i = 0; i < a.kids.size(); i++)
      {
        if (!sameRaw(a.kids.get(i), b.kids.get(i)))
        {
          return false;
        }
      }
      return true;
    }

    private static boolean isRefTo(QueryExpression e, QueryVariable v)
    {
      return e.getExpType() == ExpressionType.VARREF && ((VarRef) e).getVariable() == v;
    }

    /** SELECT *: the named variables of this block, in the order of the pattern */
    private void expandStar(RQuery q, Scope scope, Scope parent, List<ExpAsVar> projection)
    {
      for (QueryVariable v : scope.vars.values())
      {
        if (!v.isAnonymous())
        {
          projection.add(new ExpAsVar(new VarRef(v), v.getName(), true));
        }
      }
      if (projection.isEmpty())
      {
        if (parent == null || scope.vars.isEmpty())
        {
          throw err(q.starTok, "SELECT * needs a pattern with at least one named variable");
        }
        // a subquery only tests for rows: any variable will do
        QueryVariable v = scope.vars.values().iterator().next();
        projection.add(new ExpAsVar(new VarRef(v), v.getName(), true));
      }
    }

    /**
     * The name of a SELECT item without AS: the variable name (a), the property name (a.name) or
     * the text of the expression; a suffix _2, _3, ... keeps it unique.
     */
    private String deriveName(Node raw, QueryExpression e, Set<String> selectAliases,
      Set<String> used, Map<String, ExpAsVar> gbAliases, Set<String> gbNames)
    {
      String base;
      if (raw.kind == N_VAR)
      {
        base = raw.name;
        ExpAsVar gb = gbAliases.get(base);
        if (gb != null && isRefTo(e, gb) && !used.contains(base) && !selectAliases.contains(base))
        {
          return base;   // SELECT a ... GROUP BY a
        }
      }
      else if (raw.kind == N_PROP)
      {
        base = raw.name2;
      }
      else
      {
        base = src.substring(raw.start, raw.end).trim().replaceAll("\\s+", " ");
        if (!safeText(base))
        {
          if (raw.kind == N_AGGR)
          {
            base = raw.name.toLowerCase(Locale.ROOT);
          }
          else if (raw.kind == N_FUNC)
          {
            base = raw.name;
          }
          else
          {
            base = "expr";
          }
        }
      }
      if (base.indexOf('"') >= 0 || base.length() > 100 || base.isEmpty())
      {
        base = "expr";
      }
      String name = base;
      for (int k = 2; selectAliases.contains(name) || used.contains(name) || gbNames.contains(name); k++)
      {
        name = base + "_" + k;
      }
      return name;
    }

    private static boolean safeText(String s)
    {
      if (s.isEmpty() || s.length() > 100)
      {
        return false;
      }
      for (int i = 0; i < s.length(); i++)
      {
        char c = s.charAt(i);
        if (!(Character.isLetterOrDigit(c) || " _.()*+-/%,<>=!".indexOf(c) >= 0))
        {
          return false;
        }
      }
      return true;
    }

    /* ---------- patterns ---------- */

    /**
     * Adds the vertices, connections and label constraints of a chain.
     *
     * @return the vertices of the chain in text order
     */
    private List<QueryVertex> buildChain(RChain c, Scope scope, Set<QueryVertex> vertices,
      Set<VertexPairConnection> conns, Collection<QueryExpression> constraints,
      Map<String, RMacro> macros)
    {
      List<QueryVertex> vs = new ArrayList<QueryVertex>();
      for (RVertex rv : c.vertices)
      {
        QueryVertex v;
        if (rv.name == null)
        {
          v = new QueryVertex(fresh("anon_v"), true);
          scope.vars.put(v.getName(), v);
        }
        else
        {
          QueryVariable old = scope.vars.get(rv.name);
          if (old == null)
          {
            v = new QueryVertex(rv.name, false);
            scope.vars.put(rv.name, v);
          }
          else if (old instanceof QueryVertex)
          {
            v = (QueryVertex) old;
          }
          else
          {
            throw err(rv.nameTok, "'" + rv.name + "' is already used for an edge or path");
          }
        }
        vertices.add(v);
        if (!rv.labels.isEmpty())
        {
          constraints.add(labelConstraint(v, rv.labels));
        }
        vs.add(v);
      }

      for (int i = 0; i < c.conns.size(); i++)
      {
        RConn rc = c.conns.get(i);
        QueryVertex left = vs.get(i);
        QueryVertex right = vs.get(i + 1);
        QueryVertex src = rc.dir == DIR_IN ? right : left;
        QueryVertex dst = rc.dir == DIR_IN ? left : right;
        if (rc.name != null && scope.vars.containsKey(rc.name))
        {
          QueryVariable old = scope.vars.get(rc.name);
          throw err(rc.nameTok, "'" + rc.name + "' is already used for "
            + (old instanceof QueryVertex ? "a vertex" : "another edge or path"));
        }
        VertexPairConnection conn;
        if (!rc.path)
        {
          Direction d = rc.dir == DIR_OUT ? Direction.OUTGOING
            : (rc.dir == DIR_IN ? Direction.INCOMING : Direction.ANY);
          String name = rc.name != null ? rc.name : fresh("anon_e");
          QueryEdge e = new QueryEdge(src, dst, name, rc.name == null, d);
          if (!rc.labels.isEmpty())
          {
            constraints.add(labelConstraint(e, rc.labels));
          }
          conn = e;
        }
        else
        {
          conn = buildPath(rc, src, dst, macros);
        }
        scope.vars.put(conn.getName(), conn);
        conns.add(conn);
      }
      return vs;
    }

    private QueryPath buildPath(RConn rc, QueryVertex src, QueryVertex dst, Map<String, RMacro> macros)
    {
      if (rc.dir == DIR_ANY)
      {
        throw err(rc.tok, "a path must have a direction (-/.../-> or <-/.../-)");
      }
      List<QueryVertex> segVertices = new ArrayList<QueryVertex>();
      List<VertexPairConnection> segConns = new ArrayList<VertexPairConnection>();
      List<QueryExpression> segConstraints = new ArrayList<QueryExpression>();
      RMacro m = rc.labels.size() == 1 ? macros.get(rc.labels.get(0)) : null;
      if (m != null)
      {
        Map<String, RMacro> inner = new HashMap<String, RMacro>(macros);
        inner.remove(m.name);   // no recursion
        Scope ms = new Scope(null);
        Set<QueryVertex> mv = new LinkedHashSet<QueryVertex>();
        Set<VertexPairConnection> mc = new LinkedHashSet<VertexPairConnection>();
        List<QueryVertex> chain = buildChain(m.chain, ms, mv, mc, segConstraints, inner);
        if (m.where != null)
        {
          List<Map<String, ExpAsVar>> none = Collections.emptyList();
          splitAnd(expr(m.where, new Ctx(ms, inner, none, false, "PATH " + m.name)), segConstraints);
        }
        QueryVertex first = chain.get(0);
        QueryVertex last = chain.get(chain.size() - 1);
        segVertices.add(first);
        for (QueryVertex v : mv)
        {
          if (v != first && v != last)
          {
            segVertices.add(v);
          }
        }
        if (last != first)
        {
          segVertices.add(last);
        }
        segConns.addAll(mc);
      }
      else
      {
        QueryVertex s = new QueryVertex(fresh("anon_v"), true);
        QueryVertex d = new QueryVertex(fresh("anon_v"), true);
        QueryEdge e = new QueryEdge(s, d, fresh("anon_e"), true, Direction.OUTGOING);
        segVertices.add(s);
        segVertices.add(d);
        segConns.add(e);
        if (!rc.labels.isEmpty())
        {
          segConstraints.add(labelConstraint(e, rc.labels));
        }
      }
      String name = rc.name != null ? rc.name : fresh("anon_p");
      return new QueryPath(src, dst, name, rc.name == null, segVertices, segConns, segConstraints,
        rc.minHops, rc.maxHops, PathFindingGoal.REACHES);
    }

    private static QueryExpression labelConstraint(QueryVariable v, List<String> labels)
    {
      QueryExpression result = null;
      for (String l : labels)
      {
        List<QueryExpression> args = new ArrayList<QueryExpression>(2);
        args.add(new VarRef(v));
        args.add(new Constant.ConstString(l));
        QueryExpression fc = new FunctionCall(null, "has_label", args);
        result = result == null ? fc : new LogicalExpression.Or(result, fc);
      }
      return result;
    }

    private static void splitAnd(QueryExpression e, Collection<QueryExpression> out)
    {
      if (e.getExpType() == ExpressionType.AND)
      {
        LogicalExpression.And a = (LogicalExpression.And) e;
        splitAnd(a.getExp1(), out);
        splitAnd(a.getExp2(), out);
      }
      else
      {
        out.add(e);
      }
    }

    /* ---------- expressions ---------- */

    private QueryVariable resolveVar(Node n, Ctx c)
    {
      ExpAsVar a = c.alias(n.name);
      if (a != null)
      {
        return a;
      }
      QueryVariable v = c.scope.lookup(n.name);
      if (v == null)
      {
        throw err(n.tok, "unknown variable '" + n.name + "' in " + c.clause);
      }
      return v;
    }

    private QueryExpression expr(Node n, Ctx c)
    {
      switch (n.kind)
      {
        case N_VAR:
          return new VarRef(resolveVar(n, c));
        case N_PROP:
        {
          QueryVariable v = c.scope.lookup(n.name);
          if (v == null)
          {
            v = c.alias(n.name);
          }
          if (v == null)
          {
            throw err(n.tok, "unknown variable '" + n.name + "' in " + c.clause);
          }
          return new PropertyAccess(v, n.name2);
        }
        case N_BIND:
          return new BindVariable(((Integer) n.value).intValue());
        case N_INT:
          return new Constant.ConstInteger(((Long) n.value).longValue());
        case N_DEC:
          return new Constant.ConstDecimal(((Double) n.value).doubleValue());
        case N_STR:
          return new Constant.ConstString((String) n.value);
        case N_BOOL:
          return new Constant.ConstBoolean(((Boolean) n.value).booleanValue());
        case N_DATE:
          return new Constant.ConstDate((LocalDate) n.value);
        case N_TIME:
          return new Constant.ConstTime((LocalTime) n.value);
        case N_TIMETZ:
          return new Constant.ConstTimeWithTimezone((OffsetTime) n.value);
        case N_TS:
          return new Constant.ConstTimestamp((LocalDateTime) n.value);
        case N_TSTZ:
          return new Constant.ConstTimestampWithTimezone((OffsetDateTime) n.value);
        case N_NEG:
          return new ArithmeticExpression.UMin(expr(n.kids.get(0), c));
        case N_NOT:
          return new LogicalExpression.Not(expr(n.kids.get(0), c));
        case N_FUNC:
        {
          List<QueryExpression> args = new ArrayList<QueryExpression>(n.kids.size());
          for (Node k : n.kids)
          {
            args.add(expr(k, c));
          }
          return new FunctionCall(n.name2, n.name, args);
        }
        case N_AGGR:
          return aggregate(n, c);
        case N_CAST:
          return new QueryExpression.Function.Cast(expr(n.kids.get(0), c), n.name);
        case N_EXISTS:
          return new QueryExpression.Function.Exists(buildQuery(n.query, c.scope, c.macros));
        case N_SUBQ:
          return new ScalarSubquery(buildQuery(n.query, c.scope, c.macros));
        case N_STAR:
          throw err(n.tok, "'*' is allowed only in SELECT * and COUNT(*)");
        default:
          break;
      }
      QueryExpression l = expr(n.kids.get(0), c);
      QueryExpression r = expr(n.kids.get(1), c);
      switch (n.kind)
      {
        case N_ADD: return new ArithmeticExpression.Add(l, r);
        case N_SUB: return new ArithmeticExpression.Sub(l, r);
        case N_MUL: return new ArithmeticExpression.Mul(l, r);
        case N_DIV: return new ArithmeticExpression.Div(l, r);
        case N_MOD: return new ArithmeticExpression.Mod(l, r);
        case N_AND: return new LogicalExpression.And(l, r);
        case N_OR: return new LogicalExpression.Or(l, r);
        case N_EQ: return new RelationalExpression.Equal(l, r);
        case N_NE: return new RelationalExpression.NotEqual(l, r);
        case N_GT: return new RelationalExpression.Greater(l, r);
        case N_GE: return new RelationalExpression.GreaterEqual(l, r);
        case N_LT: return new RelationalExpression.Less(l, r);
        case N_LE: return new RelationalExpression.LessEqual(l, r);
        default:
          throw new IllegalStateException("unknown node kind " + n.kind);
      }
    }

    private QueryExpression aggregate(Node n, Ctx c)
    {
      if (!c.aggregatesAllowed)
      {
        throw err(n.tok, "aggregation " + n.name + " is not allowed in " + c.clause);
      }
      if (c.inAggregate)
      {
        throw err(n.tok, "aggregations cannot be nested");
      }
      Node arg = n.kids.get(0);
      QueryExpression e;
      if (arg.kind == N_STAR)
      {
        e = new Star();
      }
      else
      {
        c.inAggregate = true;
        try
        {
          e = expr(arg, c);
        }
        finally
        {
          c.inAggregate = false;
        }
      }
      if (n.name.equals("COUNT"))
      {
        return new Aggregation.AggrCount(n.distinct, e);
      }
      if (n.name.equals("MIN"))
      {
        return new Aggregation.AggrMin(n.distinct, e);
      }
      if (n.name.equals("MAX"))
      {
        return new Aggregation.AggrMax(n.distinct, e);
      }
      if (n.name.equals("SUM"))
      {
        return new Aggregation.AggrSum(n.distinct, e);
      }
      return new Aggregation.AggrAvg(n.distinct, e);
    }
  }
}
