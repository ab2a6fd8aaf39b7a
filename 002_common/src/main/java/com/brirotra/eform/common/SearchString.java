/*
 * Holds one search condition (an index id, an operator, a value and a join word) and renders it as
 * an XML fragment or as a readable string. getSearchXML calls checkTerm before it writes the
 * operator and value, so the XML carries the normalized fields. That normalization rewrites the
 * stored operator and value in place, so the getters and toString return whatever state the last
 * checkTerm left. The constructors replace null or empty inputs with defaults, so rendering never
 * sees them empty.
 */
package com.brirotra.eform.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SearchString implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String operator;
    private String searchString;
    private Integer indexID;
    private static final String EQUALS_SIGN = "=";
    private static final String STAR = "*";
    private static final String EMPTY_STRING = "";
    private static final String CONTAINS_SIGN = "~";
    private static final String AND = "AND";
    /**
     * Written unescaped as the name of the element that wraps the Index element in getSearchXML.
     */
    private String join;

    /**
     * Leaves indexID null, which getSearchXML appends as the text "null".
     */
    public SearchString()
    {
        operator = EQUALS_SIGN;
        searchString = STAR;
        join = AND;
    }

    /**
     * The join defaults to "AND", as in the four-argument constructor.
     */
    public SearchString(final Integer inIndexID, final String inOperator, final String inSearchString)
    {
        indexID = inIndexID;
        operator = inOperator;
        if (operator == null || operator.equals(EMPTY_STRING))
        {
            operator = EQUALS_SIGN;
        }
        searchString = inSearchString;
        if (searchString == null || searchString.equals(EMPTY_STRING))
        {
            searchString = STAR;
        }
        join = AND;
    }

    /**
     * Unlike the three-argument constructor, an empty operator here defaults to "~" (contains)
     * rather than "=".
     */
    public SearchString(final Integer inIndexID, final String inOperator, final String inSearchString,
        final String join)
    {
        indexID = inIndexID;
        operator = inOperator;
        if (operator == null || operator.equals(EMPTY_STRING))
        {
            operator = CONTAINS_SIGN;
        }
        searchString = inSearchString;
        if (searchString == null || searchString.equals(EMPTY_STRING))
        {
            searchString = STAR;
        }
        this.join = join;
        if (this.join == null || this.join.equals(EMPTY_STRING))
        {
            this.join = AND;
        }
    }

    public String getSearchXML()
    {
        StringBuffer searchXML = new StringBuffer("<");
        searchXML.append(join).append(">\n");
        searchXML.append("  <Index id=\"").append(indexID);
        // Runs before op and expr are appended so they carry the rewritten values. For example, op
        // "=" with value "ab*" is emitted as op="~" expr="ab.*". Calling it again leaves that
        // state unchanged, because "~" is not rewritten and replaceStar keeps ".*".
        checkTerm();
        searchXML.append("\" op=\"").append(escapeAttribute(operator));
        searchXML.append("\" expr=\"").append(escapeAttribute(searchString));
        searchXML.append("\" />\n");
        searchXML.append("</").append(join).append(">\n");
        return searchXML.toString();
    }

    public void checkTerm()
    {
        // 如果运算符是双等号，替换成单等号
        if ("==".equals(operator))
        {
            operator = "=";
        }
        // 如果运算符是不等号，替换成"!~"，表示全文不包含
        else if ("&lt;&gt;".equals(operator))
        {
            operator = "!~";
        }

        // 如果全文检索值为空字符串，替换成*
        if (searchString != null && searchString.length() == 0)
        {
            searchString = "*";
        }

        // 如果检索值中包含*，表示要进行模糊查询
        // 等于号替换成包含~
        // 正则，将*替换成.*，进行模糊检索
        if (searchString != null && searchString.contains(STAR))
        {
            // Only values containing a star are trimmed; other values keep their surrounding
            // spaces.
            searchString = searchString.trim();
            if ("=".equals(operator))
            {
                operator = "~";
                searchString = replaceStar(searchString);
            }
            else if ("!~".equals(operator))
            {
                searchString = replaceStar(searchString);
            }

        }
    }

    /**
     * Replaces the five XML special characters with entities so a value cannot break out of the
     * double-quoted attribute. A null value is passed through, and the caller appends it as
     * "null".
     */
    private static String escapeAttribute(final String value)
    {
        if (value == null)
        {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(c);
                    break;
            }
        }
        return escaped.toString();
    }

    /**
     * Turns each "*" into ".*", so "a*b*" becomes "a.*b.*". A star already preceded by "." is
     * kept, so a value converted before stays the same. The caller only passes values
     * containing a star.
     */
    private static String replaceStar(String value)
    {
        // The caller guarantees a star is present, so a length of 1 means the value is exactly
        // "*".
        if (value.length() == 1)
        {
            // 查询值仅为1个星号时，改为.*来进行查询
            value = ".*";
        }
        else
        {
            // 以下实现类似sql中like的操作，将任意个数的字符用“*”做为通配符
            value = value.replaceAll("(?<!\\.)\\*", ".*");
        }

        return value;
    }

    public String getOperator()
    {
        return operator;
    }

    public String getSearchString()
    {
        return searchString;
    }

    public Integer getIndexID()
    {
        return indexID;
    }

    /**
     * Uses default serialization, so every instance field is written as it stands. readObject
     * restores the fields without re-applying the constructor defaults.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
    }

    public String getJoin()
    {
        return join;
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("(");
        buffer.append("{$");
        buffer.append(indexID);
        buffer.append("} ");
        buffer.append(operator);
        buffer.append(" ");
        buffer.append(searchString);
        buffer.append(") ");
        buffer.append(join);
        return buffer.toString();
    }
}
