import java.util.Vector;

/**
 * A form control of a page (element type 12; Actor.itemRefs holds its index in Actor.records).
 */
public class Record
{
    // 12 = form control; subtype: 1 password, 3 radio, 4/8/9/28 submit, 5 reset, 14 select,
    // 31 toggle (options[0][1] is the Boolean flipped)
    public byte type;
    public byte subtype;
    public int formIndex;
    public int id;
    public String name;
    // current text value; label is a button caption (text is used when it is empty)
    public String text;
    public String label;
    // encoded default text, decoded on reset
    public byte[] defaultValue;
    // encoded input kind ("ext:uip", "keyword", "ext:num")
    public byte[] inputType;
    // encoded title (tab) / [0]==0 marks a single-choice select
    public byte[] content;
    // [2..3] u16 max length (0 means 100), [4..7] int TextField constraint bits
    public byte[] attributes;
    public byte[] flags;

    public boolean checked;
    public boolean disabled;
    public boolean submitOnChange;
    public boolean isSubmit;
    public boolean uneditable;

    // Vector of Object[]{String label, Object value or Boolean}
    public Vector options;
    // [0] = selected option
    public int[] selection;
    public int[] defaultSelection;
    // per-option states, reset from defaultState
    public boolean[] state;
    public boolean[] defaultState;

    public Record()
    {
    }

    /** A select with per-option states and no single-choice mark is a multiple choice. */
    public boolean isMultipleChoice()
    {
        return state != null && !(content != null && content.length > 0 && content[0] == 0);
    }
}
