/*
 * A component class for ComponentServer, described through TcaParameter annotations on its
 * getters. executeQuote takes an Order built from the in parameters, bumps the quote counter in
 * the one Context this instance holds, and returns a Quote. The Quote's getters give the out
 * parameters and its getResultSet list gives one Line row per unit ordered. Context, Order, Quote
 * and Line each number their own parameters from 1 through paramId.
 */
package example;

import com.draleza.cfa.component.TcaComponent;
import com.draleza.cfa.component.TcaParameter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An example component for ComponentServer: service Quote prices an order, gives its delivery
 * date and one result row for each item. The context counts the quotes.
 */
@TcaComponent
public class Orders {
    /**
     * One Context per Orders instance, so the quote count lives as long as the instance and is
     * shared by every executeQuote on it.
     */
    private final Context context = new Context();

    public Context getContext() {
        return context;
    }

    /**
     * A null price, ordered date or item is not checked. A null price or date makes multiply or
     * getTime throw NullPointerException, while a null item is only copied into each row.
     */
    public Quote executeQuote(Order order) {
        context.setQuotes(context.getQuotes() + 1);
        Quote quote = new Quote();
        // The total is price times quantity, for example 2.50 × 3 = 7.50. BigDecimal keeps the
        // price's scale, here two places.
        quote.total = order.price.multiply(BigDecimal.valueOf(order.quantity));
        // 86400000 is the number of milliseconds in a day, so the delivery is 1 day after the
        // order when express and 5 days after otherwise. It adds whole milliseconds to the
        // instant, with no calendar.
        quote.delivery = new Date(order.ordered.getTime() + (order.express ? 1 : 5) * 86400000L);
        quote.express = order.express;
        // Rows are numbered from 1 up to the quantity, so a quantity of 0 or less gives a quote
        // with no rows.
        for (int n = 1; n <= order.quantity; n++)
            quote.lines.add(new Line(n, order.item));
        return quote;
    }

    /**
     * Holds the state kept between calls. The quote count is its only parameter, marked with usage
     * "context".
     */
    public static class Context {
        private int quotes;

        @TcaParameter(paramId = 1, typeName = "number", length = 9, usage = "context")
        public int getQuotes() {
            return quotes;
        }

        public void setQuotes(int quotes) {
            this.quotes = quotes;
        }
    }

    /**
     * The request: its five getters carry the in parameters, numbered 1 to 5.
     */
    public static class Order {
        private String item;
        private int quantity;
        private BigDecimal price;
        private Date ordered;
        private boolean express;

        @TcaParameter(paramId = 1, typeName = "char", length = 20, usage = "in")
        public String getItem() {
            return item;
        }

        public void setItem(String item) {
            this.item = item;
        }

        @TcaParameter(paramId = 2, typeName = "number", length = 5, usage = "in")
        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        @TcaParameter(paramId = 3, typeName = "number", length = 9, scale = 2, usage = "in")
        public BigDecimal getPrice() {
            return price;
        }

        public void setPrice(BigDecimal price) {
            this.price = price;
        }

        @TcaParameter(paramId = 4, typeName = "date", length = 8, usage = "in")
        public Date getOrdered() {
            return ordered;
        }

        public void setOrdered(Date ordered) {
            this.ordered = ordered;
        }

        @TcaParameter(paramId = 5, typeName = "boolean", length = 1, usage = "in")
        public boolean isExpress() {
            return express;
        }

        public void setExpress(boolean express) {
            this.express = express;
        }
    }

    /**
     * The reply: three out parameters, plus the rows returned by getResultSet.
     */
    public static class Quote {
        private BigDecimal total;
        private Date delivery;
        private boolean express;
        /**
         * The list is final and filled by executeQuote, and getResultSet returns this same list,
         * not a copy.
         */
        private final List<Line> lines = new ArrayList<Line>();

        @TcaParameter(paramId = 1, typeName = "number", length = 11, scale = 2, usage = "out")
        public BigDecimal getTotal() {
            return total;
        }

        @TcaParameter(paramId = 2, typeName = "date", length = 8, usage = "out")
        public Date getDelivery() {
            return delivery;
        }

        @TcaParameter(paramId = 3, typeName = "boolean", length = 1, usage = "out")
        public boolean isExpress() {
            return express;
        }

        public List<Line> getResultSet() {
            return lines;
        }
    }

    /**
     * One result row, fixed at construction, with two parameters of usage "rset".
     */
    public static class Line {
        private final int number;
        private final String item;

        Line(int number, String item) {
            this.number = number;
            this.item = item;
        }

        @TcaParameter(paramId = 1, typeName = "number", length = 5, usage = "rset")
        public int getNumber() {
            return number;
        }

        @TcaParameter(paramId = 2, typeName = "char", length = 20, usage = "rset")
        public String getItem() {
            return item;
        }
    }
}
