// Stand-in for the outside network library (own code).
package com.goldhuman.IO.Protocol;

public class ProtocolException extends Exception
{
}
