/*
 * A tagged dynamic value for a small script interpreter: an integer type code picks whether the
 * payload sits in the int field (numbers, booleans) or the Object field (strings, host objects,
 * element lists, referenced values). Setters switch the tag and clear the other field, so a reused
 * instance never keeps stale data from an earlier type. applyOperator combines two values in place
 * and leaves its result in the left operand. Arrays can also be read by member name through a
 * binding table that the caller passes in.
 */
package unnamed;

public final class Value 
{
	public static final int NULL	= 0;
	public static final int BOOL	= 1;
	public static final int INT		= 2;
	public static final int STRING	= 3;
	public static final int OBJECT	= 4;
	public static final int ARRAY	= 5;
	public static final int QUOTE	= 6;

	/**
	 * Holds the int for INT, 1 or 0 for BOOL, and for ARRAY the slot of its binding table (-1
	 * while unbound); set to 0 by the string, object and reference setters.
	 */
	public int    number;
	/**
	 * Holds the String, host object, ObjectList of element Values, or the referenced Value,
	 * depending on type.
	 */
	public Object value;
	public int    type;

	public Value()
	{}
	
	public Value(int i)
	{
		setInt(i);
	}
	
	public Value(String s)
	{
		setString(s);
	}
	
    
	public Value(Value v)
	{
		assign(v);
	}

	// op codes: 2 >, 3 <, 4 ==, 5 <=, 6 >=, 7 !=, 8 ||, 9 &&, 11 +, 12 -, 13 *, 14 /, 16 %, 17 |, 18 &, 19 <<, 20 >>
	public final void applyOperator(Value v, int op)
	{
	    
	    if(type==BOOL && v.type==BOOL)
	    {
	        switch(op)
	        {
	            case 8:setBoolean(number!=0 || v.number!=0);return;
	            case 9:setBoolean(number!=0 && v.number!=0);return;
	        }
	    }
	    
	    // Ops 4 and 7 have no case here, so two INTs fall through to the equality block below.
	    if(type==INT && v.type==INT)
	    {
	        switch(op)
	        {
		        case 2 :setBoolean(number > v.number);return;
		        case 3 :setBoolean(number < v.number);return;
		        case 5 :setBoolean(number <= v.number);return;
		        case 6 :setBoolean(number >= v.number);return;
		        case 11: number+=v.number;return;
		        case 12: number-=v.number;return;
		        case 13: number*=v.number;return;
		        // Integer division, so 7 / 2 gives 3.
		        case 14: number/=v.number;return;
		        case 16: number%=v.number;return;
		        case 17: number|=v.number;return;
		        case 18: number&=v.number;return;
		        case 19: number <<=v.number;return;
		        case 20: number >>=v.number;return;
	        }
	    }
	    
	    // Equality compares type first, so 1 == true is false because INT and BOOL differ.
	    if(op == 4 || op == 7)
	    {
	        if(type == v.type )
	        {
	            switch(type)
	            {
	                case NULL :
		                setBoolean(true);
		                break;
		            case INT :
	                case BOOL:
		                setBoolean(number == v.number);
		                break;
	                default:
	                    setBoolean(value.equals(v.value));
	                    break;
	            }
	        }
	        else setBoolean(false);
	        
	        // != reuses the equality result and inverts it: for 3 != 3, number is 1 after the
	        // match and becomes 0.
	        if(op == 7) setBoolean(number==0);
	        return;
	    }
	    
        if(type == NULL)
        {
            switch(op)
            {
                case 2:
                case 3:
                case 5:
                case 6:
                case 8:
                case 9:
                    setBoolean(false);
        	        return;
                
                // Arithmetic on a null left operand adopts the right operand, so null + 5 gives 5.
                case 11:
                case 12:
                case 13:
                case 14:
                case 16:
                    assign(v);
                    return;
            }
        }
        
        // When the right side is null, comparisons and logic give false and every other operator
        // leaves the left value unchanged.
        if(v.type == NULL)
        {
            switch(op)
            {
                case 2:
                case 3:
                case 5:
                case 6:
                case 8:
                case 9:
                    setBoolean(false);
        	        return;
            }
            return;
        }
	    
        if(op == 11)
        {
            // Reached only when neither side is null, so "a" + 2 gives "a2" and true + "x" gives
            // "truex".
            setString(toString()+v.toString());
            return;
        }
        
        String s="Invalid operation: "+typeName()+" "+operatorSymbol(op)+" "+v.typeName();
        throw new ScriptException(3,s); 
	}
	/**
	 * Copies the tag and both fields, so a STRING, OBJECT or ARRAY payload is shared, not
	 * duplicated.
	 */
	public final void assign(Value v)
	{
		if(v!=null)
		{
			type  = v.type;
			number = v.number;
			value = v.value;
		}
		else setNull();
	}
	
	public final void setBoolean(boolean a)
	{
		if(type!=BOOL)
		{
			type = BOOL;
			value = null;
		}
		number=a?1:0;
	}
	
	/**
	 * Used where a condition is required: null counts as false, while any other non-boolean throws
	 * error code 2.
	 */
	public final boolean isTruthy()
	{
	    if(type==BOOL) return number!=0;
	    else if(type==NULL) return false;
	    else throw new ScriptException(2,
		            "Condition not boolean");
	}
	public final boolean isBoolTrue()
	{
	    if(type==BOOL) return number!=0;
	    else return false;
	}
	
	public final void setInt(int v)
	{
		if(type!=INT)
		{
			type = INT;
			value = null;
		}
		number = v;
	}
	
	public final int getInt(){ return number; }

	public final void setString(String v)
	{
		if(type!=STRING)
		{
			type = STRING;
			number = 0;
		}
		value = v;
	}
	
	public final String getString(){ return (String)value; }

	public final void setObject(Object v)
	{
		if(type!=OBJECT)
		{
			type = OBJECT;
			number = 0;
		}
		value = v;
	}
	
	public final Object getObject(){ return value; }

	/**
	 * Turning a non-array into an array starts it unbound (number -1) with an empty list.
	 */
	public final void setElement(Value key,Value val)
	{
		if(type!=ARRAY)
		{
			type = ARRAY;
			number = -1;
			value = new ObjectList();
		}
		ObjectList array = (ObjectList)value;
		// grow the list so that the key index exists
		int i=key.number-array.size;
		while (i-->=0) array.add(new Value());
		
		((Value)array.items[key.number]).assign(val);
	}
	
	public final Value getElement(Value key,ObjectList binds)
	{
		if(type!=ARRAY)
		{
		    return null;
		}
		
		ObjectList array = (ObjectList)value;
		int index;
		
		// A string key is a member name: the MemberTable at slot number of binds maps it to an
		// element index, so the array must be bound first.
		if (key.type==Value.STRING)
		{
		    if(number<0)
		        throw new ScriptException(4,
		                "No yet bind struct :"+(String)key.value);
		    MemberTable binding = (MemberTable)binds.items[number];
			index = binding.indexOf((String)key.value);
		}
		else 
			index = key.number;

		// Returns null both for an out-of-range index and for a non-array value.
		if(index>=array.size ) return null;
		return (Value)array.items[index];
	}

	public final Value getTop()
	{
		if(type!=ARRAY) return null;
		return (Value)((ObjectList)value).pop();
	}

	public final void setArray(ObjectList v)
	{
		if(type!=ARRAY)
		{
			type = ARRAY;
			number = -1;
		}
		value = v;
	}
	/**
	 * Unlike getElement, this turns a non-array into an empty unbound array, so callers always get
	 * a list.
	 */
	public final ObjectList getArray()
	{
		if(type!=ARRAY)
		{
			type = ARRAY;
			value = new ObjectList();
			number = -1;
		}
		return (ObjectList)value;
	}
	
	/**
	 * A reference to a reference is stored as a reference to the final target, and a value that
	 * would refer to itself throws error code 4.
	 */
	public final void setReference(Value v)
	{
		if(type!=QUOTE)
		{
			type = QUOTE;
			number = 0;
		}
		
		if(v.type==QUOTE) v=(Value)v.value;
		if(v==this)
            throw new ScriptException(4,"Self refer error");
            
		value = v;
	}
	
	/**
	 * Non-references return themselves, so callers can call this on any value.
	 */
	public final Value getReferent()
	{
		if(type == QUOTE) return (Value)value;
		else return this;
	}

	public final int getType(){ return type; }

	public final String typeName()
	{
		switch(type)
		{
		case NULL:    return "null";
		case INT:     return "number";
		case STRING:  return "string";
		case ARRAY:   return "arrays";
		case BOOL:    return "boolean";
		case QUOTE:   return "refers";
		}
		return "object";
	}
	
	public final void setNull()
	{
		type  = NULL;
		number = 0;
		value = null;
	}

    public final boolean equals(Object obj) 
    {
        if (this == obj) 
            return true;

        if (!(obj instanceof Value)) 
            return false;

        Value other = (Value) obj;
        if (this.type != other.type) 
            return false;
        
        switch (this.type) 
        {
        case NULL:
	        return true;
        case BOOL:
        case INT:
            return this.number == other.number;
        default:
            // STRING, OBJECT, ARRAY and QUOTE values compare by their payload's own equals.
            return this.value.equals(other.value);
        }

    }

    public final int hashCode() 
    {
        switch (this.type) 
        {
        case NULL:
	        return 0;
        case BOOL:
        case INT:
            return this.number;
        default:
            return this.value.hashCode();
        }
    }

    public final String toString()
    {
        switch (this.type) 
        {
        case OBJECT:     return value.toString();
        case STRING: 
        {
	        return value.toString();
        }
        case INT:   return String.valueOf(this.number);
        // Elements are joined with commas inside brackets, so a list of 1 and 2 prints as [1,2].
        case ARRAY: 
	        StringBuffer n = new StringBuffer();
	        n.append('[');
	        ObjectList array = (ObjectList) value;
	        for (int i=0,size=array.size;i<size;i++) 
	        {
	            n.append(array.items[i].toString());
	            if(i<size-1)
	            	n.append(',');
	        }
	        n.append(']');
	        return n.toString();
	    case BOOL:
	    	return number==0?"false":"true";
	    case NULL:
	        return "jsnull";
        }
        return value.toString();
    }
    
    /**
     * Gives the symbols used in error messages; it also covers 10 and 15, which applyOperator
     * never handles.
     */
    public static String operatorSymbol(int op) 
    {
        switch (op) 
        {
        case 2 :return ">";
        case 3 :return "<";
        case 5 :return "<=";
        case 6 :return ">=";
        case 11:return "+";
        case 12:
        case 15:return "-";
        case 13:return "*";
        case 14:return "/";
        case 16:return "%";
        case 17:return "|";
        case 19:return "<<";
	    case 20:return ">>";
	    case 18:return "&";
        case 9 :return "&&";
        case 10:return "!";
        case 8 :return "||";
        case 4 :return "==";
        case 7 :return "!=";
        default:return "unknow";
        }
    }
}
