// Stand-in for the outside network library: data ran out while reading (own code).
package com.goldhuman.Common.Marshal;

public class MarshalException extends Exception
{
}
